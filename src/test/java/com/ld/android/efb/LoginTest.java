/*
 * Drives the login flow under Robolectric: the splash screen leads to the login screen, whose
 * login button opens RegDialog, where a name and a password are typed and OK is pressed. The
 * helper type opens a fresh dialog and fills both fields. The helper send clicks OK and then hands
 * the dialog's result back to the login screen with returnResult, so the login screen reacts as it
 * would on a real return. Assertions read the shared preferences through store() to see what a
 * login saved.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.android.efb.ui.LoginActivity;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.RegDialog;
import com.ld.android.efb.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in through RegDialog. */
public class LoginTest extends AppTestBase {

    /**
     * OK stays disabled while either field is empty. After a wrong password only the error toast
     * appears. Only a correct pair finishes the login screen and saves the user, the password
     * under the user's name in loginRecords, and the user info.
     */
    @Test
    public void okNeedsBothFieldsWrongPasswordStaysRightOneOpensMain() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        LoginActivity login = nextScreen();
        RegDialog reg = type(login, "zhangwei", "");
        assertFalse(reg.findViewById(R.id.ok_btn).isEnabled());
        ((TextView) reg.findViewById(R.id.edit_pwd)).setText("wrong");
        ((TextView) reg.findViewById(R.id.edit_username)).setText("");
        // Clearing the name after filling the password checks the other direction: a password
        // alone does not enable OK either.
        assertFalse(reg.findViewById(R.id.ok_btn).isEnabled());
        ((TextView) reg.findViewById(R.id.edit_username)).setText("zhangwei");
        send(login, reg);
        // The refusal arrives asynchronously, so the test polls for the wrong-credentials toast
        // rather than asserting at once.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(store().getString("appuser", null));

        // A new dialog is opened because sending the first one finished it.
        send(login, type(login, "zhangwei", "efb2026"));
        assertTrue(nextScreen() instanceof MainActivity);
        assertTrue(login.isFinishing());
        assertEquals("zhangwei", store().getString("appuser", null));
        assertEquals("efb2026", com.alibaba.fastjson.JSON.parseObject(store().getString("loginRecords", null)).getString("zhangwei"));
        assertTrue(store().getString("loginUserInfozhangwei", null).contains("张伟"));
    }

    /** Cancel and a tap outside the dialog close it without logging in. */
    @Test
    public void cancelAndTapOutsideLogNobodyIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        RegDialog reg = type(login, "zhangwei", "efb2026");
        ((ViewGroup) reg.findViewById(R.id.ok_btn).getParent()).getChildAt(0).performClick();
        assertTrue(reg.isFinishing());
        reg = type(login, "zhangwei", "efb2026");
        // A down event at (1,1) lies outside the dialog's content, and the test expects that to
        // close the dialog as cancelled.
        reg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
        assertFalse(login.isFinishing());
    }

    private RegDialog type(LoginActivity login, String name, String pwd) throws Exception {
        click(login, R.id.login_btn);
        RegDialog reg = nextScreen();
        ((TextView) reg.findViewById(R.id.edit_username)).setText(name);
        ((TextView) reg.findViewById(R.id.edit_pwd)).setText(pwd);
        return reg;
    }

    /**
     * Order matters: the click lets RegDialog set its result and finish, and only then can
     * returnResult deliver that result to the login screen.
     */
    private void send(LoginActivity login, RegDialog reg) {
        click(reg, R.id.ok_btn);
        returnResult(login, reg);
    }
}
