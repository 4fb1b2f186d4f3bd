/*
 * Listens for an asynchronous operation on one platform's row. The start callback makes a_3.a.a
 * visible. The completion callback hides it again and sets b.a to false. On SUCCESS it shows the
 * platform icon and, when an account exists, its user name, then calls a_3.a.a(). Any other status
 * passes b and false to aa.access$2200.
 */
package com.umeng.socialize.view.abs;

import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.view.controller.UserCenterController;
import com.umeng.socialize.view.wigets.SwitchImageView;

class ae implements UserCenterController.ASYNCListener {

    final ad a_3;
    private final SwitchImageView b;
    private final SnsPlatform c;
    private final TextView d;

    ae(ad outer, SwitchImageView switchView, SnsPlatform platform, TextView accountNameView) {
        this.a_3 = outer;
        this.b = switchView;
        this.c = platform;
        this.d = accountNameView;
    }

    @Override
    public void a() {
        a_3.a.a.setVisibility(View.VISIBLE);
    }

    @Override
    public void a(com.umeng.socom.a.e.a status) {
        a_3.a.a.setVisibility(View.GONE);
        // This is cleared before the status is checked, so it is reset on both success and
        // failure.
        b.a = false;
        if (status == com.umeng.socom.a.e.a.SUCCESS) {
            // show the platform's icon and account name once bound
            aa.a holder = (aa.a) a_3.a.s.get(c);
            holder.c.setImageResource(c.mIcon);
            // A platform with no account object leaves d's text unchanged.
            if (c.mAccount != null) {
                d.setText(c.mAccount
                        .getUserName());
            }
            a_3.a.a();
        } else {
            aa.access$2200(a_3.a, b, false);
        }
    }

}
