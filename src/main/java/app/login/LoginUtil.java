/*
 * Login helpers: a token check in shared storage, and a password transformation that swaps the
 * bullet glyph.
 */
package app.login;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.meltabex.station01.module.login.LoginActivity;

import com.meltabex.station01.utils.SpUtil;

import org.jetbrains.anko.internals.AnkoInternals;

import kotlin.Pair;

public final class LoginUtil {

    public static final boolean isLoggedIn(Context context, boolean redirectToLogin) {
        boolean loggedIn = true;
        CharSequence token = SpUtil.getString(context, "token", "");
        // A null or empty stored token means logged out; LoginActivity is launched with no extras
        // only when redirectToLogin is true.
        if (token == null || token.length() == 0) {
            if (redirectToLogin) {
                AnkoInternals.internalStartActivity(context, LoginActivity.class, new Pair[0]);
            }
            loggedIn = false;
        }
        return loggedIn;
    }

    public static final void maskPassword(EditText editText) {
        editText.setTransformationMethod(new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                // The platform's bullet-masked text is wrapped, so MaskedCharSequence replaces
                // each bullet at read time while keeping the length.
                final CharSequence transformation = super.getTransformation(source, view);
                return new MaskedCharSequence(transformation);
            }
        });
    }
}
