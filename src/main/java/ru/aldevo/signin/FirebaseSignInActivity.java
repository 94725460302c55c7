/*
 * Signs the user in to Firebase with a Google account and shows the outcome. Sign-in runs
 * startSignIn, then receives the Google picker result under request code 9001 in onActivityResult,
 * then calls firebaseAuthWithGoogle, which trades the account's ID token for a Firebase
 * credential. The "tip" extra (default 1) picks the info text and, together with the current
 * Firebase user and the saved account, sets mustSignIn. In that mode no layout is inflated,
 * sign-in starts from onStart, and the activity finishes once it succeeds or fails. Otherwise
 * updateUi switches the screen between the signed-in and signed-out views.
 */
package ru.aldevo.signin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;
import com.franmontiel.localechanger.LocaleChanger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.aldevo.MyApp;
import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

public class FirebaseSignInActivity extends AppCompatActivity implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = "FirebaseSignInActivity";

    private TextView statusView;
    private TextView nameView;
    private TextView emailView;
    private TextView infoView;
    private CircleImageView avatarView;
    private Button exitButton;
    private Button changeAccountButton;
    private Button signOutButton;
    private SignInButton signInButton;

    private GoogleSignInClient googleSignInClient;
    private FirebaseUser firebaseUser;
    /**
     * Value of the "tip" extra: 2 and 3 choose the info message, and any value above 1 makes
     * updateUi show the info text only while signed out.
     */
    private int tipType;
    private ProgressDialog progressDialog;
    // Set when a previously used account has to be restored without showing the screen.
    private boolean mustSignIn = false;

    /**
     * Opens the Google account picker; its result comes back to onActivityResult under request
     * code 9001.
     */
    private void startSignIn() {
        Intent signInIntent = this.googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);
    }

    private void loadAvatar(Uri uri) {
        Picasso.with(getApplicationContext()).load(uri).into(this.avatarView);
    }

    /**
     * View fields are set only when mustSignIn is false, so each UI step in the callback is
     * guarded by it. A changed account is saved by email and the exit button reads Ready. In
     * silent mode, success and failure both finish the activity.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount firebaseAccount) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + firebaseAccount.getId());
        showProgress();
        // The ID token is present because onCreate requested it with the web client id; the second
        // argument is the access token, which is not passed here.
        AuthCredential credential = GoogleAuthProvider.getCredential(firebaseAccount.getIdToken(), null);
        MyApp.getAuth().signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCredential:success");
                    FirebaseUser user = MyApp.getAuth().getCurrentUser();
                    if (AppUtils.isAccountChanged(FirebaseSignInActivity.this)) {
                        AppUtils.saveAccount(FirebaseSignInActivity.this,user.getEmail());
                        if(!mustSignIn) exitButton.setText(getString(R.string.Ready));
                    }
                    if (!mustSignIn) {
                        updateUi(user);
                    } else {
                        finish();
                    }
                }else{
                    Exception ex = task.getException();
                    String err;
                    if(ex == null){
                        err = "";
                    }else{
                        err = ex.toString();
                    }
                    if(!mustSignIn) {
                        AppUtils.showToast(FirebaseSignInActivity.this,
                                getString(R.string.authentication_failed)+"\n" +
                                        getString(R.string.check_internet_connection));
                        updateUi((FirebaseUser)null);
                    }else {
                        Log.w(TAG, "signInWithCredential:failure", ex);
                        // Logs the exception text from index 1 up to index 99, so a 150-character
                        // message keeps 99 characters. The Math.min bounds keep short strings in
                        // range: one of length 1 gives an empty attribute.
                        Answers.getInstance().logCustom(new CustomEvent("firebaseAuthWithGoogle:failure")
                                .putCustomAttribute("exception",
                                        err.substring(Math.min(1, err.length()), Math.min(100, err.length()))));
                        finish();
                    }
                }
                // Hides the dialog opened at the start of firebaseAuthWithGoogle, on both
                // outcomes.
                hideProgress();
            }
        });
    }

    /**
     * Signed in: hides the sign-in controls and status, and shows the name, email and the avatar
     * loaded by Picasso. Signed out (null): does the reverse and clears the texts. Must be called
     * only when the layout was inflated, that is, when mustSignIn is false.
     */
    private void updateUi(FirebaseUser firebaseAccount) {
        hideProgress();
        if (firebaseAccount != null) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
            changeAccountButton.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            emailView.setVisibility(View.VISIBLE);
            nameView.setText(firebaseAccount.getDisplayName());
            emailView.setText(firebaseAccount.getEmail());
            loadAvatar(firebaseAccount.getPhotoUrl());
            if(tipType>1)infoView.setVisibility(View.GONE);
            } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.signed_out);
            signInButton.setVisibility(View.VISIBLE);
            changeAccountButton.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
            nameView.setText("");
            emailView.setText("");
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            if(tipType>1)infoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Firebase sign-out happens at once. The Google client sign-out is asynchronous, and the
     * screen switches to the signed-out view only when it completes.
     */
    private void signOut() {
        MyApp.getAuth().signOut();
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                updateUi(null);
            }
        });
    }

    /**
     * The picker opens right after the sign-out calls are issued, without waiting for the Google
     * sign-out task to complete.
     */
    private void switchAccount() {
        signOut();
        startSignIn();
    }

    /**
     * The dialog is created once and reused; hideProgress only hides it, and onStop dismisses it.
     */
    private void showProgress() {
        if (progressDialog==null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }
    private void hideProgress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    protected void attachBaseContext(Context newBase) {
        super .attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    /**
     * getResult throws ApiException when Google sign-in yields no account, for example when the
     * picker is cancelled. In silent mode the activity then finishes, while the normal screen
     * stays as it was.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super .onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                firebaseAuthWithGoogle(task.getResult(ApiException.class));
            } catch (ApiException e) {
                Log.d(TAG, "Google sign in failed", e);
                if (mustSignIn) finish();
            }
         }
    }


    /**
     * Handles the four buttons registered in onCreate; only the exit button closes the screen
     * directly.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                return;
            case R.id.sign_out_button:
                signOut();
                return;
            case R.id.sign_change_button:
                switchAccount();
                return;
            case R.id.exit_button:
                finish();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        tipType = intent.getIntExtra("tip",1);

        firebaseUser = MyApp.getAuth().getCurrentUser();
        // Silent mode needs all three conditions: no current Firebase user, a non-empty saved
        // account, and a tip other than 1. For example, tip 2 with a saved account and no Firebase
        // user restores the account without showing the layout.
        mustSignIn = firebaseUser==null && !AppUtils.getAccount(this).equals("") && tipType!=1;

        if(!mustSignIn) {
            setContentView(R.layout.signin);
            statusView = (TextView) findViewById(R.id.status);
            avatarView = (CircleImageView) findViewById(R.id.avatar);
            signInButton = (SignInButton) findViewById(R.id.sign_in_button);
            signOutButton = (Button) findViewById(R.id.sign_out_button);
            changeAccountButton = (Button) findViewById(R.id.sign_change_button);
            infoView = (TextView) (findViewById(R.id.text_info));
            nameView = (TextView) findViewById(R.id.text_name);
            emailView = (TextView) findViewById(R.id.text_email);
            exitButton = (Button) findViewById(R.id.exit_button);

            signInButton.setOnClickListener(this);
            signOutButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);
            changeAccountButton.setOnClickListener(this);

            signInButton.setSize(SignInButton.SIZE_STANDARD);
            // Tip 1 and any other value leave the info text unchanged.
            switch (tipType) {
                case 2:
                    infoView.setText(getString(R.string.google_account_message_info_diary));
                    break;
                case 3:
                    infoView.setText(getString(R.string.google_account_message_info_chat));
                    break;
            }
        }

        // Built in both modes because onStart may start sign-in right away; requestEmail makes the
        // email available for saving and display.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        this.googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    protected void onResume() {
        super.onResume();
        // Hides any dialog left showing when the activity returns to the foreground.
        hideProgress();
    }

    public void onStart() {
        super.onStart();
        // Silent mode launches the picker directly; otherwise the screen reflects the user read in
        // onCreate.
        if (mustSignIn) {
            startSignIn();
        }else {
            updateUi(this.firebaseUser);
        }
    }

    protected void onStop() {
        super.onStop();
        // dismiss, unlike the hide used elsewhere, removes the dialog from the window when the
        // activity stops.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
