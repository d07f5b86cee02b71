package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.galvirix.ilm.newpark.LoginActivity;
import com.galvirix.ilm.newpark.R;

/**
 * Role picker of the login screen. Picking a role passes it to the SelectedRole callback and
 * closes the dialog.
 */
public class RoleFragment extends DialogFragment {

    private static final String[] ROLES = {"DRIVER", "NON_FLEET_DRIVER", "CARRIER", "MUD_ENGINEER"};
    private LoginActivity.SelectedRole selectedRole;

    public void SetupFragment(LoginActivity.SelectedRole selectedRole) {
        this.selectedRole = selectedRole;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = {
                getString(R.string.role_driver),
                getString(R.string.role_non_fleet_driver),
                getString(R.string.role_carrier),
                getString(R.string.role_mud_engineer)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_select_role)
                .setItems(labels, (dialog, which) -> {
                    if (selectedRole == null && getActivity() instanceof LoginActivity.SelectedRole) {
                        selectedRole = (LoginActivity.SelectedRole) getActivity();
                    }
                    if (selectedRole != null) {
                        selectedRole.selectRole(ROLES[which]);
                    }
                    dismiss();
                })
                .create();
    }
}
