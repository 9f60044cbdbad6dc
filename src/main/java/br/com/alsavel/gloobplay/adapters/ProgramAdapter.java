/*
 * Shows a list of programs as image tiles in a RecyclerView, with each tile tagged with its
 * program's id. The list passed to the constructor is kept as-is and read at each bind, and an
 * optional fixed width is applied to every tile's image when the holder is created.
 */
package br.com.alsavel.gloobplay.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.support.Finder;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter {

    private List<Program> programList = new ArrayList<>();
    private Context context;
    private final int itemWidth;

    public ProgramAdapter(Context context, List<Program> programList, int itemWidth) {
        this.context = context;
        // Replaces the empty default list; getItemCount and binding read this list directly.
        this.programList = programList;
        this.itemWidth = itemWidth;
    }

    @Override
    public ProgramHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context)
                .inflate(R.layout.program_item, parent, false);

        SimpleDraweeView image = Finder.findViewById(root, R.id.program_image);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // A width of zero or less keeps the width set in the layout.
        if (params != null && this.itemWidth > 0) {
            params.width = this.itemWidth;
        }
        return new ProgramHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ProgramHolder programHolder = (ProgramHolder) holder;
        SimpleDraweeView mDraweeView = Finder.findViewById(programHolder.mView, R.id.program_image);

        // With no image URL the view becomes INVISIBLE rather than GONE, so the tile keeps its
        // space in the list.
        if(programList.get(position).getImageUrl() != null){
            mDraweeView.setImageURI(Uri.parse(programList.get(position).getImageUrl()));
            mDraweeView.setVisibility(View.VISIBLE);
        }
        else{
            mDraweeView.setVisibility(View.INVISIBLE);
        }

        // The program id is stored as the row view's tag.
        programHolder.mView.setTag(programList.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return programList.size();
    }

    private static class ProgramHolder extends RecyclerView.ViewHolder {

        public View mView;

        public ProgramHolder(View view)
        {
            super(view);

            this.mView = view;
        }
    }
}
