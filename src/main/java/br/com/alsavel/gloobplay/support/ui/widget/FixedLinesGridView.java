/*
 * A grid view that can take a fixed column count from XML. The two attribute constructors read a
 * column count and a line count. Before each measure pass, a set column count is written into
 * GridView's private requested-columns field, so the grid lays out that many columns whatever its
 * own column setting says. The line count is only stored and exposed through its getter and
 * setter.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

import br.com.alsavel.gloobplay.R;

import java.lang.reflect.Field;

public class FixedLinesGridView extends ExpandableHeightGridView {

    /**
     * The value -1 means no fixed column count, and onMeasure then leaves GridView's own column
     * setting alone.
     */
    private int columnsCount = -1;
    private int linesCount;

    /**
     * This constructor skips init, so the column count stays -1 and the line count stays 0.
     */
    public FixedLinesGridView(Context context) {
        super(context);
    }

    public FixedLinesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FixedLinesGridView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FixedLinesGridView);

        // -1 marks an attribute left out of the XML.
        setColumnsCount(a.getInt(R.styleable.FixedLinesGridView_fixedColumns, -1));
        setLinesCount(a.getInt(R.styleable.FixedLinesGridView_fixedLines, -1));
        a.recycle();

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (columnsCount != -1) {
            try {
                // Reflection writes GridView's private field directly. Any failure, such as the
                // field being absent on a platform build, is rethrown unchecked and ends the
                // measure pass.
                Field mRequestedNumColumns = GridView.class.getDeclaredField("mRequestedNumColumns");
                mRequestedNumColumns.setAccessible(true);
                mRequestedNumColumns.set(this, columnsCount);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // The field is set before the parent measures, so this same pass already uses the forced
        // column count.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public int getLinesCount() {
        return linesCount;
    }

    public void setLinesCount(int linesCount) {
        this.linesCount = linesCount;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }

}
