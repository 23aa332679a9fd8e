package com.cyroto.landstarhelp;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android would and prints what the user sees.
 * Run by `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();
        System.out.println("tips: " + shown(activity, R.id.tvTips, host));
        System.out.println("language: " + shown(activity, R.id.tvLanguage, host));
        System.out.println("reload button: " + shown(activity, R.id.btn_reload, host));
        System.out.println("dialog: " + host.dialogMessage());
        for (String file : AppHost.helpFiles()) {
            System.out.println("LsHelp/" + file);
        }
    }

    private static String shown(MainActivity activity, int id, AppHost host) {
        return View.VISIBLE == activity.findViewById(id).getVisibility() ? host.text(id) : "(hidden)";
    }
}
