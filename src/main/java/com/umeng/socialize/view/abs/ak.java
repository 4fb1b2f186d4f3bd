/*
 * Completion listener for one platform whose start callback does nothing. On completion it looks
 * up that platform's holder in a_3.a.s. On SUCCESS it sets the platform's gray icon; otherwise it
 * passes the holder's a field and true to aa.access$2200.
 */
package com.umeng.socialize.view.abs;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.view.controller.UserCenterController;

class ak implements UserCenterController.ASYNCListener {

    final aj a_3;
    private final SnsPlatform b;

    ak(aj outer, SnsPlatform platform) {
        this.a_3 = outer;
        this.b = platform;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(com.umeng.socom.a.e.a status) {
        aa.a holder = (aa.a) a_3.a.s.get(b);
        // If no holder is stored for the platform, the status is ignored.
        if (holder != null) {
            if (status == com.umeng.socom.a.e.a.SUCCESS) {
                // switch to the gray icon once unbound
                holder.c.setImageResource(b.mGrayIcon);
            } else {
                aa.access$2200(a_3.a, holder.a, true);

            }

        }

    }

}
