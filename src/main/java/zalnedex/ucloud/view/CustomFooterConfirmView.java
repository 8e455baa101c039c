/*
 * Footer bar with Cancel and OK buttons, inflated into this layout. Cancel finishes the hosting
 * activity. OK starts the activity class passed to setNextView, and does nothing until one has
 * been set.
 */
package zalnedex.ucloud.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import zalnedex.ucloud.DrawerActivity;
import zalnedex.ucloud.R;

public class CustomFooterConfirmView extends LinearLayout {

    /**
     * The activity class the OK button starts. While it is null, OK does nothing.
     */
    private Class nextView = null;

    public CustomFooterConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFooterConfirmView(Context context) {
        super(context);
        init(context, null);
    }

    public void setNextView(Class nt){
        nextView = nt;
    }

    private void init(Context context, AttributeSet attrs) {
        // setup the inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing true attaches the inflated buttons to this view, so the findViewById calls below
        // can find them.
        inflater.inflate(R.layout.custom_footer_confirm_view, this, true);

        final Button buttonCancel = (Button) findViewById(R.id.custom_footer_button_cancel);
        // Both click handlers cast getContext() to DrawerActivity, so this view must be created
        // with that activity as its context or a click throws ClassCastException.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity)getContext()).finish();
            }
        });

        final Button buttonOk = (Button) findViewById(R.id.custom_footer_button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class is read at click time, so setNextView may be called after init.
                if(nextView != null) {
                    Intent myIntent = new Intent(getContext(), nextView);
                    ((DrawerActivity) getContext()).startActivity(myIntent);
                }
            }
        });
    }
}
