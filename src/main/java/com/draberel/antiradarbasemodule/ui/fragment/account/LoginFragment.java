/*
 * Login screen offering email and password, Facebook, VK, and a silent login with a token passed
 * in the arguments under "auth_token", which starts from onActivityCreated. Each path calls
 * setLoading(true), hands off to a ParseAuthorizer method and finishes in endAuthWithError.
 * endAuthWithError runs on the main looper, unlocks the UI, and then either tells the host about a
 * successful login or shows an error dialog. The host must implement
 * OnFragmentInteractionListener, which is checked in onAttach.
 */
package com.draberel.antiradarbasemodule.ui.fragment.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletionWithError;
import com.draberel.antiradarbasemodule.logic.parse_account.AuthCredentials;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.ParseException;

public class LoginFragment extends Fragment
{
    /**
     * Null after onDetach, so every caller checks it before use.
     */
    private OnFragmentInteractionListener mListener;

    private Button buttonLogin;
    private EditText editTextLoginEmail;
    private EditText editTextLoginPassword;
    private Button forgetPasswordButton;

    private ImageButton fbLoginButton;
    private ImageButton vkLoginButton;

    private ProgressBar progressBarLogin;

    public LoginFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        setupUI(v);

        return v;
    }

    // Attach / Detach
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        initOnAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, because the token login passes getActivity() to
        // ParseAuthorizer.
        authWithTokenIfNeeded();
    }

    private void initOnAttach(Context context)
    {
        if (context instanceof OnFragmentInteractionListener)
        {
            this.mListener = (OnFragmentInteractionListener)context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                                       + " must implement OnFragmentInteractionListener");
        }
    }

    // Setup UI
    private void setupUI(View v)
    {
        this.progressBarLogin = (ProgressBar)v.findViewById(R.id.progressBarLogin);
        this.progressBarLogin.setVisibility(View.GONE);

        this.editTextLoginEmail = (EditText)v.findViewById(R.id.editTextLoginEmail);
        this.editTextLoginPassword = (EditText)v.findViewById(R.id.editTextLoginPassword);

        this.buttonLogin = (Button)v.findViewById(R.id.buttonLogin);
        this.buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClicked();
            }
        });

        this.forgetPasswordButton = (Button)v.findViewById(R.id.buttonForgetPassword);
        this.forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPasswordClicked();
            }
        });

        this.fbLoginButton = (ImageButton)v.findViewById(R.id.imageButtonLoginFacebook);
        this.fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginClicked();
            }
        });

        this.vkLoginButton = (ImageButton)v.findViewById(R.id.imageButtonLoginVkontakte);
        this.vkLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPasswordClicked();
            }
        });

        this.vkLoginButton = (ImageButton)v.findViewById(R.id.imageButtonLoginVkontakte);
        this.vkLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vkLoginClicked();
            }
        });
    }

    /**
     * Disables every input and button while a request is pending, so a second login cannot start
     * before endAuthWithError unlocks them.
     */
    private void setLoading(boolean isLoading)
    {
        this.vkLoginButton.setEnabled(!isLoading);
        this.fbLoginButton.setEnabled(!isLoading);
        this.forgetPasswordButton.setEnabled(!isLoading);
        this.buttonLogin.setEnabled(!isLoading);
        this.editTextLoginPassword.setEnabled(!isLoading);
        this.editTextLoginEmail.setEnabled(!isLoading);

        if (isLoading)
        {
            this.progressBarLogin.setVisibility(View.VISIBLE);
        }
        else
        {
            this.progressBarLogin.setVisibility(View.GONE);
        }
    }

    private void loginClicked()
    {
        // Validation errors show a dialog and stop here, so no network request is made.
        if (credentialsCheckPassed())
        {
            authorize();
        }
    }

    private void forgetPasswordClicked()
    {
        if (this.mListener != null)
        {
            this.mListener.onLoginFragmentForgetPasswordClicked();
        }
    }

    private void facebookLoginClicked()
    {
        // getActivity() is required by the authorizer, so clicks while the fragment is detached
        // are ignored.
        if (!this.isAdded()) {
            return;
        }

        setLoading(true);
        ParseAuthorizer.authorizeWithFacebook(getActivity(), new OnCompletionWithError() {
            @Override
            public void onCompletion(Object error) {
                endAuthWithError(error);
            }
        });
    }

    private void vkLoginClicked()
    {
        if (!this.isAdded()) {
            return;
        }

        setLoading(true);
        ParseAuthorizer.authorizeWithVK(getActivity(), new OnCompletionWithError() {
            @Override
            public void onCompletion(Object error) {
                endAuthWithError(error);
            }
        });
    }

    /**
     * Checks empty fields first and the email format second, so exactly one error dialog is shown.
     * For example, "user@" with a password passes the first check but fails
     * Patterns.EMAIL_ADDRESS.
     */
    private boolean credentialsCheckPassed()
    {
        String email = this.editTextLoginEmail.getText().toString();
        String pass = this.editTextLoginPassword.getText().toString();

        if (email.isEmpty() || pass.isEmpty())
        {
            Dialogs.showErrorDialog(getActivity(), getString(R.string.LoginPasswordEmptyWarning));
            return false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            Dialogs.showErrorDialog(getActivity(), getString(R.string.EmailIsNotValid));
            return false;
        }

        return true;
    }

    private void authorize()
    {
        if (!this.isAdded())
        {
            return;
        }

        String email = this.editTextLoginEmail.getText().toString();
        String pass = this.editTextLoginPassword.getText().toString();

        AuthCredentials credentials = new AuthCredentials(email, pass);

        setLoading(true);
        ParseAuthorizer.authorize(getActivity(), credentials, new OnCompletionWithError() {
            @Override
            public void onCompletion(Object error) {
                endAuthWithError(error);
            }
        });
    }

    /**
     * Completions may arrive on any thread, so all UI work is posted to the main looper. A null
     * error means success. A ParseException with code OBJECT_NOT_FOUND shows the localized
     * invalid-credentials text, and any other ParseException shows its own message. A non-null
     * error of any other type only clears the loading state, with no dialog.
     */
    private void endAuthWithError(final Object error)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setLoading(false);

                if (error == null)
                {
                    if (mListener != null)
                    {
                        mListener.onLoginFragmentDidLogin();
                    }
                }
                else if (error instanceof ParseException)
                {
                    ParseException parseException = (ParseException)error;
                    String localizeMessage;

                    if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND)
                    {
                        localizeMessage =
                                AntiRadarSystem.getInstance().getString(R.string.InvalidUsernamePassword);
                    }
                    else
                    {
                        localizeMessage = parseException.getLocalizedMessage();
                    }

                    Dialogs.showErrorDialog(getActivity(), localizeMessage);
                }
            }
        });
    }

    /**
     * Returns silently when the fragment is not added, has no arguments, or has no "auth_token"
     * string; otherwise it locks the UI and logs in with that token.
     */
    private void authWithTokenIfNeeded()
    {
        if (!this.isAdded())
        {
            return;
        }

        Bundle args = this.getArguments();
        if (args == null)
        {
            return;
        }

        String userToken = args.getString("auth_token");
        if (userToken == null)
        {
            return;
        }

        setLoading(true);
        ParseAuthorizer.authorizeWithToken(getActivity(), userToken, new OnCompletionWithError() {
            @Override
            public void onCompletion(Object error) {
                endAuthWithError(error);
            }
        });
    }

    /**
     * The host activity implements this interface to open password recovery and to continue after
     * a successful login.
     */
    public interface OnFragmentInteractionListener
    {
        void onLoginFragmentForgetPasswordClicked();
        void onLoginFragmentDidLogin();
    }
}
