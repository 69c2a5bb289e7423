/*
 * The state is written to arguments both in onDestroyView and in onSaveInstanceState. This lets it
 * survive a view being torn down while the fragment instance stays alive, not only the saving of
 * the whole page.
 */
package com.ty.safepolice.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 把界面状态保存在 arguments 里的 Fragment：视图销毁或页面保存时调用 onSaveState，
 * 视图重建后调用 onRestoreState；arguments 里还没有状态时调用 onFirstTimeLaunched。
 * 子类在 onBeforeArguments 中用 setArgumentsTag 指定保存的键。
 */
public class BaseFragment extends Fragment {

    private String argumentsTag = "BaseFragmentState";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onActivityCreated, so a tag set here is in place before the first restore.
        onBeforeArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!restoreStateFromArguments()) {
            onFirstTimeLaunched();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateToArguments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateToArguments();
    }

    protected void onBeforeArguments() {
    }

    public void setArgumentsTag(String tag) {
        argumentsTag = tag;
    }

    protected void onFirstTimeLaunched() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    private void saveStateToArguments() {
        Bundle arguments = getArguments();
        // Nothing is saved without a view or without arguments. A fragment created with no
        // arguments never keeps state and always takes the first-launch path. When
        // onSaveInstanceState runs after the view is gone, this skip keeps the state saved earlier
        // in onDestroyView.
        if (getView() != null && arguments != null) {
            Bundle state = new Bundle();
            onSaveState(state);
            // Replaces any earlier state stored under the same key.
            arguments.putBundle(argumentsTag, state);
        }
    }

    private boolean restoreStateFromArguments() {
        Bundle arguments = getArguments();
        Bundle state = arguments == null ? null : arguments.getBundle(argumentsTag);
        if (state == null) {
            return false;
        }
        onRestoreState(state);
        return true;
    }
}
