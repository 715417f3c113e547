/*
 * Shows the signed-in account's profile (name, region, count of added dangers, premium badge,
 * device-limit row and avatar) and lets the user rename the account. The host must implement
 * OnFragmentInteractionListener, which is checked in onAttach. onCreateView creates the
 * ImageLoader and then calls setupUI, which reads the authorized user from ParseAuthorizer and
 * starts two asynchronous loads: a reload of the user-dangers database, and an avatar download
 * that replaces an initials placeholder. Renaming goes through a bottom-anchored list dialog whose
 * rows map by index to actions, and every choice ends in changeNameTo, which saves the Parse user
 * and updates the name label.
 */
package com.draberel.antiradarbasemodule.ui.fragment.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;
import com.draberel.antiradarbasemodule.logic.common.FeedbackEmail;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.database.OnUpdateCompletion;
import com.draberel.antiradarbasemodule.logic.database.UserDangersDatabase;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.user.StringToColorConverter;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment
{
    /**
     * Set in onAttach and cleared in onDetach; showAccountSettings uses it without checking, so
     * the settings button only works while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private TextView userNameTextView;
    private TextView dangersCountTextView;
    private ImageButton accountSettingsButton;
    private ImageButton changeNameButton;
    private TextView premiumStatusTextView;
    private View deviceLimitView;
    private TextView regionTextView;

    private ProgressBar progressBarLogout;

    private CircleImageView accountImage;
    private TextView initialsTextView;

    /**
     * Created in onCreateView, before setupUI runs loadUserImage, which calls downloadImage on it.
     */
    private ImageLoader imageLoader;

    public AccountFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Has to come before setupUI, because setupUI ends with loadUserImage, which needs this
        // loader.
        this.imageLoader = new ImageLoader(getContext());

        View view = inflater.inflate(R.layout.fragment_account, container, false);
        setupUI(view);

        return view;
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

    private void initOnAttach(Context context)
    {
        // Fails at attach time, so any host that lacks the listener crashes right away instead of
        // when the settings button is clicked.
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
        this.accountImage = (CircleImageView)v.findViewById(R.id.accountImageView);
        this.initialsTextView = (TextView)v.findViewById(R.id.initials);
        // Hidden until loadUserImage shows it with the initials placeholder.
        this.initialsTextView.setVisibility(View.GONE);

        this.progressBarLogout = (ProgressBar)v.findViewById(R.id.progressBarLogout);
        this.progressBarLogout.setVisibility(View.GONE);

        this.userNameTextView = (TextView)v.findViewById(R.id.accountName);
        this.userNameTextView.setText(ParseAuthorizer.getUserName());

        this.dangersCountTextView = (TextView)v.findViewById(R.id.accountDangers);
        // Stays blank until the asynchronous dangers reload finishes and showDangersAddedInfo
        // fills in the count.
        this.dangersCountTextView.setText("");

        this.regionTextView = (TextView)v.findViewById(R.id.accountRegion);
        // Builds a label such as "Region: <title>" from the localized prefix and the authorized
        // user's region title.
        String regionText = String.format("%s: %s",
                                          getContext().getString(R.string.RatingRegion),
                                          ParseAuthorizer.getAutorizedUser().getRegionTitle());
        this.regionTextView.setText(regionText);

        this.accountSettingsButton = (ImageButton)v.findViewById(R.id.accountSettingsButton);
        this.premiumStatusTextView = (TextView)v.findViewById(R.id.textViewAccountPremiumStatus);
        LimitationManager limitationManager =
                AntiRadarSystem.getInstance().getLimitationManager();
        // The premium badge is checked once, when the view is built, so a purchase made while the
        // view is shown does not change it.
        this.premiumStatusTextView.setVisibility(
                limitationManager.isPurchaseActive() ? View.VISIBLE : View.GONE);

        this.deviceLimitView = v.findViewById(R.id.deviceLimitView);
        this.deviceLimitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceLimitAlert();
            }
        });

        // Sets the row's first visibility; the device-removal dialog calls this again after
        // clearing devices.
        updateDeviceLimitView();

        this.accountSettingsButton = (ImageButton)v.findViewById(R.id.accountSettingsButton);
        this.accountSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountSettings();
            }
        });

        this.changeNameButton = (ImageButton)v.findViewById(R.id.account_change_name);
        this.changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askNameChange();
            }
        });

        // Both loads start on every view creation, so each time the view is rebuilt the database
        // is reloaded and the image request is repeated.
        loadUserDangers();
        loadUserImage();
    }

    private void showAccountSettings()
    {
        this.mListener.onShowAccountSettingClicked();
    }

    private void loadUserDangers()
    {
        final UserDangersDatabase userDangersDatabase =
                AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase();

        // The completion may run off the main thread, so reading the count and updating the
        // TextView are posted to the main looper. The count is shown whatever hasChanged and error
        // report.
        userDangersDatabase.reloadBase(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean hasChanged, String error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int dangersCount = userDangersDatabase.getDatabaseInfo().getTotalCount();
                        showDangersAddedInfo(dangersCount);
                    }
                });
            }
        });
    }

    private void loadUserImage()
    {
        this.initialsTextView.setVisibility(View.VISIBLE);
        this.initialsTextView.setText(getInitials());
        this.accountImage.setImageBitmap(coloredBackground());

        User user = ParseAuthorizer.getAutorizedUser();

        String photoUrl = user.getBestImage();

        if (photoUrl != null && photoUrl.length() > 0)
        {
            String userKey = user.getParseUser().getObjectId();
            int lastSlashPos = photoUrl.lastIndexOf('/');
            String photoExt = photoUrl.substring(lastSlashPos+1);
            if (photoExt.lastIndexOf('?') >= 0) {
                photoExt = photoExt.substring(0, photoExt.lastIndexOf('?'));
            }

            String filename = userKey + "_" + photoExt;

            this.imageLoader.downloadImage(photoUrl, filename, new ImageLoader.LoadHandler() {
                @Override
                public void didLoadImage(Bitmap image) {
                    // A failed load (null image) keeps the initials placeholder on screen.
                    if (image != null)
                    {
                        accountImage.setImageBitmap(image);
                        initialsTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Takes the first letter of each space-separated word, in upper case. Splitting "anna  maria
     * lee" on single spaces gives an empty piece between the two spaces; that piece is skipped, so
     * the result is "AML".
     */
    private String getInitials()
    {
        String name = ParseAuthorizer.getUserName();
        String[] strs = name.split(" ");

        String result = "";

        for (String str : strs)
        {
            if (str == null || str.length() <= 0)
            {
                continue;
            }
            result += str.substring(0, 1).toUpperCase();
        }

        return result;
    }

    /**
     * A 200x200 bitmap filled with one color from StringToColorConverter, applied to the user's
     * best name; the circular image view shows it as the background circle behind the initials.
     */
    private Bitmap coloredBackground()
    {
        String userDisplayName = ParseAuthorizer.getAutorizedUser().getBestName();
        int color = StringToColorConverter.colorFromString(userDisplayName);

        int width = 200;
        int height = 200;

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(color);

        return image;
    }

    private void showDangersAddedInfo(int dangersCount)
    {
        dangersCountTextView.setText(String.valueOf(dangersCount));
    }

    /**
     * The row is visible only when the account has a web purchase and limitations are currently
     * active; otherwise it is GONE and takes no space.
     */
    private void updateDeviceLimitView()
    {
        boolean hasAccountActivePurchase =
            AntiRadarSystem.getInstance().getLimitationManager().getAccountPurchaseProvider().
                    isPurchasedOnWeb();

        boolean showDeviceLimit = hasAccountActivePurchase &&
                AntiRadarSystem.getInstance().getLimitationManager().isLimitationsActive();

        if (showDeviceLimit)
        {
            this.deviceLimitView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.deviceLimitView.setVisibility(View.GONE);
        }
    }

    /**
     * The message is the localized template filled with the allowed device count. "Remove devices"
     * clears the scheme manager's device list and then recomputes the row's visibility. Any
     * exception while building or showing the dialog is logged and not rethrown.
     */
    private void showDeviceLimitAlert()
    {
        final LimitationManager limitationManager = AntiRadarSystem.getInstance().getLimitationManager();

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setCancelable(true);

            String formatString = getString(R.string.DeviceLimitAlertMessage);
            // The format string gets the allowed number of devices as its single argument.
            String message = String.format(formatString,
                    limitationManager.getAccountPurchaseProvider().getDeviceCount());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.RemoveDevices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    limitationManager.getSchemeManager().clearDevices();
                    updateDeviceLimitView();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);

            builder.show();
        } catch (Exception e)
        {
            LogWriter.logException(e);
        }
    }

    public void createEmail(boolean shouldAddLogs) {
        // getString and FeedbackEmail both need an attached activity, so nothing happens while the
        // fragment is detached.
        if (this.isAdded() && this.getActivity() != null) {
            String supportEmail = getString(R.string.pref_support);
            FeedbackEmail.createEmail(getActivity(), supportEmail, shouldAddLogs);
        }
    }

    private void createEmailWithPermissions()
    {
        // If the storage permission check returns true, the email includes logs. The listener
        // passed in sends it without logs when AppPermissions invokes it.
        if (AppPermissions.checkWriteExternalStoragePermission(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createEmail(false);
            }
        }))
        {
            createEmail(true);
        }
    }

    /**
     * One action for each row of the name-change dialog, run when that row is tapped.
     */
    interface DialogItemAction
    {
        public void onSelect();
    }

    /**
     * itemsList and itemsActions are filled in step, so the tapped index picks the matching
     * action. The VK and Facebook rows appear only when those names are non-null, and the custom
     * and cancel rows always come last. With only a Facebook name, the rows are [FB, custom,
     * cancel], so which=1 runs manuallyChangeName.
     */
    private void askNameChange()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setCancelable(true);

        List<String> itemsList = new ArrayList<>();
        final List<DialogItemAction> itemsActions = new ArrayList<>();

        final User user = ParseAuthorizer.getAutorizedUser();

        final String vkName = user.getVkName();
        if (vkName != null)
        {
            itemsList.add(getContext().getString(R.string.AccountSelectNameVK) + " " + vkName);

            itemsActions.add(new DialogItemAction() {
                @Override
                public void onSelect() {
                    changeNameTo(vkName);
                }
            });
        }

        final String fbName = user.getFbName();
        if (fbName != null)
        {
            itemsList.add(getContext().getString(R.string.AccountSelectNameFB) + " " + fbName);

            itemsActions.add(new DialogItemAction() {
                @Override
                public void onSelect() {
                    changeNameTo(fbName);
                }
            });
        }

        itemsList.add(getContext().getString(R.string.AccountSelectCustom));
        itemsActions.add(new DialogItemAction() {
            @Override
            public void onSelect() {
                manuallyChangeName();
            }
        });

        itemsList.add(getContext().getString(R.string.AccountSelectCancel));
        // The cancel row does nothing itself; the click handler's dialog.cancel() closes the
        // dialog for every row.
        itemsActions.add(new DialogItemAction() {
            @Override
            public void onSelect() {
            }
        });

        builder.setTitle(R.string.AccountChangeNameTitle);
        builder.setItems(itemsList.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                itemsActions.get(which).onSelect();
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();

        // requestWindowFeature has to be called before show, which is why the dialog is created
        // here and shown afterwards.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Anchors the list to the bottom center of the screen, like an action sheet.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        dialog.show();
    }

    /**
     * Updates the local User, then saves the Parse user in the background with no callback. The
     * label changes right away, whatever the outcome of the save.
     */
    private void changeNameTo(String newName)
    {
        User user = ParseAuthorizer.getAutorizedUser();
        user.setDisplayName(newName);

        ParseUser pUser = user.getParseUser();
        pUser.saveInBackground();

        this.userNameTextView.setText(newName);
    }

    private void manuallyChangeName()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.AccountNameManualInput_TITLE);

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(R.string.AccountNameManualInput_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whatever was typed, including an empty string, goes to changeNameTo
                        // unchanged.
                        changeNameTo(input.getText().toString());
                    }
                });

        builder.setNegativeButton(R.string.AccountNameManualInput_CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    public interface OnFragmentInteractionListener
    {
        void onShowAccountSettingClicked();
    }
}
