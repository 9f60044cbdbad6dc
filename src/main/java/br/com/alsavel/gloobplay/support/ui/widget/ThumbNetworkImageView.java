package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Provider;
import br.com.alsavel.gloobplay.models.SearchResult;
import br.com.alsavel.gloobplay.support.Finder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Network thumbnail (Fresco) with a details area holding the title. The details are drawn over the
 * bottom of the image, hidden, or below the image (see {@link DetailsVisibility}); a loading
 * indicator can be shown until the image arrives.
 */
public class ThumbNetworkImageView extends RelativeLayout {

    private SimpleDraweeView mImage;
    private GloobTextView mTitle;
    private ProgressBar mProgress;
    private View mHolder;

    private boolean mProgressOn = false;
    private boolean mImageLoaded = false;

    /**
     * Hides the loading indicator once the image is set or has failed.
     */
    private final BaseControllerListener<ImageInfo> imageListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            mImageLoaded = true;
            mProgress.setVisibility(GONE);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            mImageLoaded = true;
            mProgress.setVisibility(GONE);
        }
    };

    public ThumbNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A thumbnail of the given size in pixels.
     */
    public ThumbNetworkImageView(Context context, int width, int height) {
        super(context);
        init(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /**
     * A thumbnail whose image is width x height pixels, with detailsHeight more pixels below it for
     * the details shown {@link DetailsVisibility#OUTSIDE}. The given params (of the future parent)
     * get the resulting size.
     */
    public ThumbNetworkImageView(Context context, int width, int height, int detailsHeight, ViewGroup.LayoutParams params) {
        super(context);
        init(context);
        mHolder.getLayoutParams().height = height;
        params.width = width;
        params.height = height + detailsHeight;
        setLayoutParams(params);
    }

    private void init(Context context) {
        inflate(context, R.layout.thumb_network_image_view, this);
        mHolder = Finder.findViewById(this, R.id.gloob_network_imageview_holder);
        mImage = Finder.findViewById(this, R.id.thumb_network_image_view_image);
        mTitle = Finder.findViewById(this, R.id.thumb_network_image_view_title);
        mProgress = Finder.findViewById(this, R.id.thumb_network_image_view_progress);
    }

    /**
     * Shows the episode's cropped image (its full image when it has none) and its title, with the
     * details placed as asked.
     */
    public void setEpisode(Episode episode, DetailsVisibility detailsVisibility) {
        setImage(episode.getCroppedImage() != null ? episode.getCroppedImage() : episode.getImage());
        mTitle.setText(episode.getTitle());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
        if (detailsVisibility == DetailsVisibility.OUTSIDE) {
            params.addRule(ALIGN_BOTTOM, 0);
            params.addRule(BELOW, R.id.gloob_network_imageview_holder);
        } else {
            params.addRule(BELOW, 0);
            params.addRule(ALIGN_BOTTOM, R.id.gloob_network_imageview_holder);
        }
        mTitle.setLayoutParams(params);
        mTitle.setVisibility(detailsVisibility == DetailsVisibility.INVISIBLE ? INVISIBLE : VISIBLE);
    }

    public void setGame(Game game) {
        setImage(game.getImage());
        mTitle.setText(game.getName());
    }

    public void setProgram(Program program) {
        setImage(program.getImage());
        mTitle.setText(program.getTitle());
    }

    public void setProvider(Provider provider) {
        setImage(provider.getImage());
        mTitle.setText(provider.getName());
    }

    public void setSearchResult(SearchResult searchResult) {
        setImage(searchResult.getImage());
        mTitle.setText(searchResult.getTitle());
    }

    /**
     * Shows a loading indicator until the image (current or next) has loaded.
     */
    public void setProgressOn() {
        mProgressOn = true;
        if (!mImageLoaded) {
            mProgress.setVisibility(VISIBLE);
        }
    }

    /** Visibility (View.VISIBLE, INVISIBLE or GONE) of the details area. */
    public void setDetailsVisibility(int visibility) {
        mTitle.setVisibility(visibility);
    }

    public void setActualScaleType(ScalingUtils.ScaleType scaleType) {
        mImage.getHierarchy().setActualImageScaleType(scaleType);
    }

    private void setImage(String url) {
        mImageLoaded = false;
        if (mProgressOn) {
            mProgress.setVisibility(VISIBLE);
        }
        mImage.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(mImage.getController())
                .setControllerListener(imageListener)
                .build());
    }

    /**
     * Where the details (title) go: over the bottom of the image, hidden (space kept), or below the
     * image.
     */
    public enum DetailsVisibility {
        VISIBLE, INVISIBLE, OUTSIDE
    }
}
