/*
 * Login screen whose onViewCreated is empty and does not call super, so the parent's
 * post-inflation setup does not run.
 */
package com.evvorix.eurosparen;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LoginFragment extends com.evvorix.fcframework.LoginFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }


}
