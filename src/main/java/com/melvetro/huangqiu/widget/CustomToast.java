package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.R;

/**
 * Toasts with a custom layout placed at the top or bottom of the screen. setText works only on a
 * toast whose view contains R.id.toastMsg.
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param text     The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     *
     */
    public static CustomToast makeTextOnTop(Context context, CharSequence text, int duration) {
        CustomToast result = new CustomToast(context);

        LayoutInflater inflate 
        = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null parent, so layout_* attributes on the layout's root are
        // not applied.
        View v = inflate.inflate(R.layout.toast_top_layout,null);
        TextView tv = (TextView) v.findViewById(R.id.toastMsg);
        tv.setText(text);
        result.setView(v);
        // The offset is in pixels from the top edge, so it does not scale with screen density.
        result.setGravity(Gravity.TOP, 0, 100);
        result.setDuration(duration);

        return result;
    }

    /**
     * Make a standard toast that just contains a text view with the text from a resource.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param resId    The resource id of the string resource to use.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     *
     * @throws Resources.NotFoundException if the resource can't be found.
     */
    public static CustomToast makeTextOnTop(Context context, int resId, int duration)
                                throws Resources.NotFoundException {
        // getText keeps any styling in the string resource, unlike getString.
        return makeTextOnTop(context, context.getResources().getText(resId), duration);
    }
    
    
    
    /**
     * Same as makeTextOnTop, but with the bottom layout and a 150 px offset from the bottom edge.
     */
    public static CustomToast makeTextOnBottom(Context context, CharSequence text, int duration) {
        CustomToast result = new CustomToast(context);

        LayoutInflater inflate 
        = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast_bottom_layout,null);
        TextView tv = (TextView) v.findViewById(R.id.toastMsg);
        tv.setText(text);
        result.setView(v);
        result.setGravity(Gravity.BOTTOM, 0, 150);
        result.setDuration(duration);

        return result;
    }

    public static CustomToast makeTextOnBottom(Context context, int resId, int duration)
                                throws Resources.NotFoundException {
        return makeTextOnBottom(context, context.getResources().getText(resId), duration);
    }

    /**
     * Update the text in a CustomToast that was previously created using one of the makeText()
     * methods.
     * @param s The new text for the Toast.
     */
    public void setText(CharSequence s) {
        // A toast made with the plain constructor has no view. A view lacking toastMsg also throws
        // below, despite what the message says about makeText.
        if (getView() == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        TextView tv = (TextView) getView().findViewById(R.id.toastMsg);
        if (tv == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        tv.setText(s);
    }
}
