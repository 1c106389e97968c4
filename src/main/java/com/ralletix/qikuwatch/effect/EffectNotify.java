/*
 * Shows a short notification banner in the given activity, using the library's standard effect
 * with fixed colours, timing, height and text layout. Both overloads build the same Configuration
 * and then show the banner right away. The first takes the target view's id, and the second takes
 * the view itself and reads its id.
 */
package com.ralletix.qikuwatch.effect;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;

public class EffectNotify {

    public static void notify(Activity activity, String message, int viewId, int icon) {
        Effects effect = Effects.standard;
        // Animation duration 300 and display duration 1000, a banner 120 high, 10 padding, and at
        // most 2 centred text lines.
        Configuration cfg = new Configuration.Builder()
                .setAnimDuration(300)
                .setDispalyDuration(1000)
                .setBackgroundColor("#fffaf0")
                .setTextColor("#ff6c00")
                .setIconBackgroundColor("#FEFFFF")
                .setTextPadding(10)
                .setViewHeight(120)
                .setTextLines(2)
                .setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER)
                .build();
        NiftyNotificationView niv = NiftyNotificationView.build(activity, message, effect, viewId, cfg);
        // The icon is optional: an id of zero or below shows the banner without one.
        if (icon > 0) {
            niv.setIcon(icon);
        }

        niv.show();

    }


    public static void notify(Activity activity, String message, View view, int icon) {
        Effects effect = Effects.standard;
        Configuration cfg = new Configuration.Builder()
                .setAnimDuration(300)
                .setDispalyDuration(1000)
                .setBackgroundColor("#fffaf0")
                .setTextColor("#ff6c00")
                .setIconBackgroundColor("#FEFFFF")
                .setTextPadding(10)
                .setViewHeight(120)
                .setTextLines(2)
                .setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER)
                .build();
        // The view must not be null, because only its id is read here and then passed on.
        NiftyNotificationView niv = NiftyNotificationView.build(activity, message, effect, view.getId(), cfg);
        if (icon > 0) {
            niv.setIcon(icon);
        }

        niv.show();

    }

}
