/*
 * Shows a modal dialog where the user types a username, checks it with the server, and hands the
 * chosen name to the listener. showDialog inflates the view, wires the text, keyboard and
 * radio-button listeners, and replaces the positive button's handler so the dialog only closes
 * once isUsernameValid is true. performValidation runs local checks, then a blocking request on a
 * background thread, and applies the reply on the UI thread. setValidatorStatus moves between four
 * states that drive the loader and the valid flag, and showTipsAndSuggestions toggles the tip and
 * suggestion panels. Every view field is assigned in showDialog, so the other methods rely on it
 * having run first.
 */
package com.galdano.sdk.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.DataHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.interfaces.UsernameChooserListener;
import com.galdano.sdk.managers.ConnectionManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.models.UserNameSuggestion;
import com.galdano.sdk.models.UserRandomSuggestions;
import com.galdano.sdk.models.responses.BaseResponse;

@SuppressWarnings("WeakerAccess")
public class UsernameChooserDialog
{
    /**
     * Status codes passed only to setValidatorStatus; each one sets the loader visibility and
     * isUsernameValid, and only STATUS_CHECKED makes the name acceptable.
     */
    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_NEEDS_CHECK = 1;
    private static final int STATUS_BEING_CHECKED = 2;
    private static final int STATUS_CHECKED = 3;

    /**
     * Built in showDialog; performValidation reads its positive button to click it after a
     * successful server check.
     */
    private AlertDialog dialog;

    /**
     * View references taken from the inflated layout in showDialog; they are null until that
     * method has run.
     */
    private EditText username;
    private ProgressBar loader;
    private LinearLayout tips;
    private TextView customTip;
    private LinearLayout suggestions;
    private RadioButton suggestion1;
    private RadioButton suggestion2;
    private RadioButton suggestion3;
    private RadioButton suggestion4;

    /**
     * Gates the positive button: it is true only after STATUS_CHECKED, and every other status
     * resets it to false, so any edit makes a name unacceptable again.
     */
    private boolean isUsernameValid;

    /**
     * The activity supplies the inflater and runOnUiThread; the application context is used for
     * strings and for hiding the keyboard.
     */
    private AppCompatActivity mActivity;
    private Context mContext;


    /**
     * Builds and shows the dialog. A non-empty suggested id from userSuggestion is placed in the
     * field and accepted without a server check. The callback may be null, in which case the
     * dialog still closes on a valid name.
     */
    @SuppressLint("InflateParams")
    public void showDialog(final AppCompatActivity activity, UserNameSuggestion userSuggestion, final UsernameChooserListener callback)
    {
        mActivity = activity;
        mContext = activity.getApplicationContext();


        AlertDialog.Builder builder = createAlertDialog(mActivity);

        // Get the layout inflater
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_name_picker, null);

        username = view.findViewById(R.id.username);
        loader = view.findViewById(R.id.loader);
        tips = view.findViewById(R.id.tips);
        customTip = view.findViewById(R.id.customTip);
        suggestions = view.findViewById(R.id.suggestions);
        suggestion1 = view.findViewById(R.id.suggestion1);
        suggestion2 = view.findViewById(R.id.suggestion2);
        suggestion3 = view.findViewById(R.id.suggestion3);
        suggestion4 = view.findViewById(R.id.suggestion4);

        // The text is set before the TextWatcher is attached, so this preset does not trigger
        // onTextChanged and its status reset.
        if (userSuggestion != null && userSuggestion.getSuggestedId() != null && !userSuggestion.getSuggestedId().isEmpty())
        {
            username.setText(userSuggestion.getSuggestedId());
        }

        username.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every change lands here, including the setText calls made by the suggestion
                // radios, so any edit clears the valid flag and hides the tip and suggestion
                // panels.
                if (s.toString().isEmpty())
                {
                    // set empty state
                    setValidatorStatus(STATUS_EMPTY);
                }
                else
                {
                    // set needs check state
                    setValidatorStatus(STATUS_NEEDS_CHECK);

                    // hide previous messages and suggestions
                    showTipsAndSuggestions(null, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        username.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // DONE pushed on keyboard
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE)
                {
                    performValidation();
                }

                // Returning false leaves the action unconsumed, so the default handling for it
                // still runs after validation starts.
                return false;
            }
        });

        suggestion1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // setText fires onTextChanged, which sets STATUS_NEEDS_CHECK and hides the
                    // suggestions; the next line then overrides that with STATUS_CHECKED, so a
                    // server-proposed name is accepted without another request. The order of these
                    // two lines matters.
                    username.setText(buttonView.getText());
                    setValidatorStatus(STATUS_CHECKED);
                }
            }
        });

        // Same behaviour as the first suggestion, for the second slot.
        suggestion2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    username.setText(buttonView.getText());
                    setValidatorStatus(STATUS_CHECKED);
                }
            }
        });

        // Same behaviour as the first suggestion, for the third slot.
        suggestion3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    username.setText(buttonView.getText());
                    setValidatorStatus(STATUS_CHECKED);
                }
            }
        });

        // Same behaviour as the first suggestion, for the fourth slot.
        suggestion4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    username.setText(buttonView.getText());
                    setValidatorStatus(STATUS_CHECKED);
                }
            }
        });

        // Set the layout for the dialog
        builder.setView(view);

        // No listener here: AlertDialog's own button handling would dismiss the dialog on every
        // click, so the real handler is attached in onShow instead.
        builder.setPositiveButton(R.string.sign_up_username_picker_ready, null);

        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Hides the keyboard before closing; the callback is not called when the user
                // backs out this way.
                Helpers.hideKeyboard(mContext, username);
                dialog.dismiss();
            }
        });

        // Back presses and outside touches do not close the dialog, so the two buttons are the
        // only ways out.
        builder.setCancelable(false);

        dialog = builder.create();

        // The positive button is looked up once the dialog is showing, and its click listener is
        // replaced so a click can leave the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A valid name is reported and the dialog closes; otherwise the click
                        // starts a check, whose success path clicks this button again, so one
                        // click can end with the dialog closed.
                        if (isUsernameValid)
                        {
                            if (callback != null)
                            {
                                callback.onUsernameSelected(username.getText().toString());
                            }

                            Helpers.hideKeyboard(mContext, username);
                            dialog.dismiss();
                        }
                        else
                        {
                            // try to validate manually
                            performValidation();
                        }
                    }
                });
            }
        });

        // show dialog
        dialog.show();


        // A preset suggested id counts as already checked, so the first positive click returns it
        // without asking the server.
        if (userSuggestion != null && userSuggestion.getSuggestedId() != null && !userSuggestion.getSuggestedId().isEmpty())
        {
            setValidatorStatus(STATUS_CHECKED);
        }
    }

    /**
     * Sends the entered name to the server and updates the status, tips and suggestions from the
     * reply. While suggestions are visible or a check is running (loader shown) this does nothing,
     * so the user has to pick one or wait; any edit hides them again and re-enables validation.
     */
    private void performValidation()
    {
        // only validate while no suggestions are shown and no check is running
        if (suggestions.getVisibility() == View.GONE && loader.getVisibility() != View.VISIBLE)
        {
            // Offline is reported as a tip before anything else, and the status is left unchanged
            // so the user can retry later.
            if (!ConnectionManager.isOnline)
            {
                showTipsAndSuggestions(mContext.getString(R.string.error_no_internet_signal), false);

                return;
            }

            // Local format check; the tip is formatted with the minimum and maximum lengths from
            // DataHelper, and no request is sent.
            if (!DataHelper.validateUsername(username.getText().toString()))
            {
                showTipsAndSuggestions(mContext.getString(R.string.validation_sign_up_username, DataHelper.USERNAME_MIN_LENGTH, DataHelper.USERNAME_MAX_LENGTH), false);

                return;
            }

            // set InProcess state
            setValidatorStatus(STATUS_BEING_CHECKED);

            // User handler to ensure ui is fully operational, then process stuff
            // The Handler is bound to the thread that calls performValidation (the UI thread from
            // the listeners), so this runnable runs there after the delay and the loader set just
            // above can appear first.
            new Handler().postDelayed(new Runnable()
            {
                // Runs on the UI thread 333 ms after posting; it only starts the worker thread, so
                // the network call never blocks the UI.
                @Override
                public void run()
                {
                    // gotta async retrieve data to avoid exceptions with ui threads
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The name is captured so the reply can later be compared with
                            // whatever is in the field when it arrives.
                            final String checkedName = username.getText().toString();
                            // validateUsernameSync blocks until the reply is in, which is why it
                            // runs on this thread; a null response is treated below as a failed
                            // request.
                            final BaseResponse response = RequestManager.getInstance(mContext)
                                    .validateUsernameSync(
                                            checkedName,
                                            RequestManager.ENDPOINT_VALIDATE_USERNAME);

                            // return result to ui thread
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The name was edited while it was checked: the reply is for
                                    // the old name, and the edit already asks for a new check.
                                    if (!checkedName.equals(username.getText().toString()))
                                    {
                                        return;
                                    }

                                    // A null response shows the generic request-failed tip and
                                    // returns to STATUS_NEEDS_CHECK.
                                    if (response != null)
                                    {
                                        // set Success state
                                        if (BaseResponse.isOk(response))
                                        {
                                            // Marking the name as checked before the click makes
                                            // isUsernameValid true, so the click reports the name
                                            // and dismisses the dialog.
                                            setValidatorStatus(STATUS_CHECKED);

                                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            button.performClick();
                                        }
                                        else if (response.getStatus() == RequestManager.RESPONSE_ACOUNT_ALREADY_EXISTS)
                                        {
                                            // For this status the message field carries JSON that
                                            // is parsed into the list of suggested names.
                                            UserRandomSuggestions userRandomSuggestions = new Gson().fromJson(response.getMessage(), UserRandomSuggestions.class);

                                            // Each of the four radios is filled from one index of
                                            // the list, and surplus radios are hidden; for
                                            // example, a list of two names shows the first two
                                            // radios with those names and hides the third and
                                            // fourth. The first radio is never hidden because the
                                            // list is known to be non-empty here.
                                            if (userRandomSuggestions != null && userRandomSuggestions.getSuggested() != null && userRandomSuggestions.getSuggested().size() > 0)
                                            {
                                                if (userRandomSuggestions.getSuggested().size() > 0)
                                                {
                                                    // Unchecking first lets a later tap on this radio
                                                    // fire its listener again even if it was checked
                                                    // before; setChecked(false) does nothing else, since
                                                    // the listener only acts when the radio becomes
                                                    // checked.
                                                    suggestion1.setChecked(false);
                                                    suggestion1.setText(userRandomSuggestions.getSuggested().get(0));
                                                    suggestion1.setVisibility(View.VISIBLE);
                                                }

                                                if (userRandomSuggestions.getSuggested().size() > 1)
                                                {
                                                    suggestion2.setChecked(false);
                                                    suggestion2.setText(userRandomSuggestions.getSuggested().get(1));
                                                    suggestion2.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                {
                                                    suggestion2.setVisibility(View.GONE);
                                                }

                                                if (userRandomSuggestions.getSuggested().size() > 2)
                                                {
                                                    suggestion3.setChecked(false);
                                                    suggestion3.setText(userRandomSuggestions.getSuggested().get(2));
                                                    suggestion3.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                {
                                                    suggestion3.setVisibility(View.GONE);
                                                }

                                                if (userRandomSuggestions.getSuggested().size() > 3)
                                                {
                                                    suggestion4.setChecked(false);
                                                    suggestion4.setText(userRandomSuggestions.getSuggested().get(3));
                                                    suggestion4.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                {
                                                    suggestion4.setVisibility(View.GONE);
                                                }

                                                // The panel is shown first, and STATUS_NEEDS_CHECK
                                                // only hides the loader and clears the flag, so the
                                                // suggestions stay visible. While they are visible
                                                // performValidation does nothing until the user
                                                // picks one or edits the name.
                                                showTipsAndSuggestions(null, true);
                                                setValidatorStatus(STATUS_NEEDS_CHECK);
                                            }
                                            else
                                            {
                                                // The name is taken but no alternatives came back,
                                                // so only the in-use tip is shown.
                                                setValidatorStatus(STATUS_NEEDS_CHECK);
                                                showTipsAndSuggestions(mContext.getString(R.string.sign_up_username_already_in_use), false);
                                            }
                                        }
                                        else
                                        {
                                            // Any other status shows the server's message text as
                                            // the tip and waits for a new check.
                                            setValidatorStatus(STATUS_NEEDS_CHECK);
                                            showTipsAndSuggestions(response.getMessage(), false);
                                        }
                                    }
                                    else
                                    {
                                        setValidatorStatus(STATUS_NEEDS_CHECK);
                                        showTipsAndSuggestions(mContext.getString(R.string.error_request_failed), false);
                                    }
                                }
                            });
                        }
                    });

                    // start validation request
                    thread.start();
                }
            }, 333);
        }
    }

    /**
     * Applies one of the four status codes to the loader, the valid flag and, for every status
     * except STATUS_NEEDS_CHECK, the tip and suggestion panels. An unknown value matches no case
     * and changes nothing.
     */
    private void setValidatorStatus(int status)
    {
        switch (status)
        {
            case STATUS_EMPTY:

                loader.setVisibility(View.GONE);
                isUsernameValid = false;

                // Clearing an empty field also removes any tip or suggestions left from an earlier
                // check.
                showTipsAndSuggestions(null, false);

                break;

            case STATUS_NEEDS_CHECK:

                // Leaves the tip and suggestion panels as they are, which lets callers show a tip
                // or suggestions around this state change.
                loader.setVisibility(View.GONE);
                isUsernameValid = false;

                break;

            case STATUS_BEING_CHECKED:

                // A visible loader makes performValidation ignore further DONE keys and positive
                // clicks until the reply is handled.
                loader.setVisibility(View.VISIBLE);
                isUsernameValid = false;

                // hide previous messages and suggestions
                showTipsAndSuggestions(null, false);

                break;

            case STATUS_CHECKED:

                loader.setVisibility(View.GONE);
                isUsernameValid = true;

                // hide previous messages and suggestions
                showTipsAndSuggestions(null, false);

                break;
        }
    }

    /**
     * A null tip hides the tip row, and any other string is shown in it; the suggestion panel is
     * shown only when showSuggestions is true. Each call sets both panels, so passing null and
     * false clears everything.
     */
    private void showTipsAndSuggestions(String tip, boolean showSuggestions)
    {
        if (tip != null)
        {
            customTip.setText(tip);
            tips.setVisibility(View.VISIBLE);
        }
        else
        {
            tips.setVisibility(View.GONE);
        }

        if (showSuggestions)
        {
            suggestions.setVisibility(View.VISIBLE);
        }
        else
        {
            suggestions.setVisibility(View.GONE);
        }
    }


    /**
     * Returns a builder using the Material light alert theme on API 21 and later, and a builder
     * with the context's default dialog theme on older versions.
     */
    @SuppressWarnings("deprecation")
    public static AlertDialog.Builder createAlertDialog(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new AlertDialog.Builder(context);
    }
}
