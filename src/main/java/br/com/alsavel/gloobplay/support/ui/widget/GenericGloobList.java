package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Finder;

import java.util.List;

/**
 * Vertical list with one row per item, inflated from the given item layout: the row shows the
 * item's label (in the view with id {@code generic_list_item_label}), carries
 * {@link IGenericListItem#getValueForTag()} as its tag and calls the given listener when clicked.
 */
public class GenericGloobList extends LinearLayout {

    public GenericGloobList(Context context, List<IGenericListItem> items, View.OnClickListener listener, int itemLayoutRes) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        for (IGenericListItem item : items) {
            View row = inflater.inflate(itemLayoutRes, this, false);
            TextView label = Finder.findViewById(row, R.id.generic_list_item_label);
            label.setText(item.getLabel());
            row.setTag(item.getValueForTag());
            row.setOnClickListener(listener);
            addView(row);
        }
    }

    /**
     * An item of the list.
     */
    public interface IGenericListItem {
        /** Text shown on the row. */
        String getLabel();

        /** Value stored as the row's tag, read back by the click listener. */
        Object getValueForTag();
    }
}
