package com.brinorio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.FunctionCall;

/**
 * What widgets need from the screen that shows them: the view's scope and script, the activity,
 * and a way to start other activities and run actions.
 */
public interface WidgetEnvironment {

    /** Refreshes every widget soon, once for any number of calls. */
    void nextTick();

    /** The scope the widgets' bindings are evaluated in. */
    Evaluable getScope();

    void watch(String expression, ExpressionWatcher watcher);

    ApplicationInstance getApplicationInstance();

    /** Shows a short message about a validation or input problem. */
    void toastValidation(String message);

    FragmentActivity getActivity();

    /** Starts an activity whose result goes to the widget's onActivityResult with extraData. */
    void startActivity(Widget widget, Intent intent, Bundle extraData);

    /** Sends the result of requestCode to the widget's onActivityResult with extraData. */
    void claimRequestCode(Widget widget, int requestCode, Bundle extraData);

    /** True after a validation failed, until one passes: widgets then show their errors. */
    boolean showValidationErrors();

    /** Runs the script function now, unless another action is running. */
    void performAction(FunctionCall function);

    /** Runs the script function after the queued ones. */
    void queueAction(FunctionCall function);

    /** Runs the script function once, replacing a queued call with the same tag. */
    void queueOne(String tag, FunctionCall function);

    void showError(int resource, Throwable t);
}
