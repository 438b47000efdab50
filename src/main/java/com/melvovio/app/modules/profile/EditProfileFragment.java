/*
 * Shows the signed-in attendee's profile in editable fields, lets the user set or remove a profile
 * picture from the camera or gallery, and sends the edits through ProfileApi. onActivityCreated
 * binds the views and localized labels, then populateFields loads the current user from AppPrefs
 * and either locks the form when settings are read-only or wires up the picture options. A picture
 * choice passes permission checks, launches another activity, and onActivityResult routes the
 * result to the camera or gallery handler, which writes a PNG to the one path from getImagePath
 * and shows it. saveProfile checks the email, calls ProfileApi.updateProfile with the field text
 * and that file, and the ProfileListener callbacks close the progress dialog.
 */
package com.melvovio.app.modules.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.config.SettingsFactory;
import com.melvovio.app.model.settings.Settings;
import com.melvovio.app.modules.profile.api.ProfileApi;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PendingResult;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Implements ProfileApi.ProfileListener because updateProfile receives this fragment as its first
 * argument and reports back through onSaveSucceeded or onSaveFailed.
 */
public class EditProfileFragment extends BaseFragment implements ProfileApi.ProfileListener {

    /**
     * Current user's record, assigned in populateFields; the picture, save and cleanup methods all
     * read it, so they only work after onActivityCreated has run. removePicture changes its
     * imageurl to an empty string in memory.
     */
    private DataRecord attendeeData;
    private ImageView photoView;
    private TextView initialsView;
    /**
     * Dialog items built by showPictureOptions; the click listener reads the chosen entry back
     * from this field by index.
     */
    private CharSequence[] cs;
    /**
     * Created and shown by saveProfile, dismissed by whichever ProfileListener callback arrives.
     */
    private ProgressDialog progressDialog;
    private EditText functionField;
    private EditText companyField;
    private EditText descriptionField;
    private EditText countryField;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;
    /**
     * A null value counts as editable in both populateFields and onCreateOptionsMenu.
     */
    private Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it already exists when onCreateOptionsMenu and populateFields read
        // it.
        settings = SettingsFactory.create(Logger.errorLog);
        // Without this the host never calls onCreateOptionsMenu, and the save action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView and viewReused are shared with BaseFragment; keeping the inflated view lets a
        // recreated view hierarchy reuse the same widgets and any typed text.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        } else {
            viewReused = true;
            // A retained view may still be attached to its old parent, and Android refuses to add
            // a child that already has a parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a reused view the widgets, labels and listeners are already bound; returning here
        // also skips populateFields, so text the user typed is not overwritten from the stored
        // record.
        if (viewReused) return;

        initialsView = (TextView) getView().findViewById(R.id.initial);
        photoView = (ImageView) getView().findViewById(R.id.image);

        ViewUtils.setTextFromKey(getView(), R.id.edit, "inbox_action_edit");

        // The picture area gets its localized label through ViewUtils3 rather than a single text
        // view.
        ViewUtils3.setLabels(getView().findViewById(R.id.picture),
                new String[]{Localization.Strings.get("profile_label_edit_profile_picture")});

        firstNameField = (EditText) getView().findViewById(R.id.et_firstname);
        lastNameField = (EditText) getView().findViewById(R.id.et_name);
        functionField = (EditText) getView().findViewById(R.id.et_function);
        companyField = (EditText) getView().findViewById(R.id.et_company);
        descriptionField = (EditText) getView().findViewById(R.id.et_description);
        countryField = (EditText) getView().findViewById(R.id.et_country);
        emailField = getView().findViewById(R.id.et_email);
        phoneField = (EditText) getView().findViewById(R.id.et_phone);

        ViewUtils.setHintFromKey(firstNameField, "profile_placeholder_firstname");
        ViewUtils.setHintFromKey(lastNameField, "profile_placeholder_lastname");
        ViewUtils.setHintFromKey(functionField, "profile_placeholder_function");
        ViewUtils.setHintFromKey(companyField, "profile_placeholder_company");
        ViewUtils.setHintFromKey(descriptionField, "profile_placeholder_description");
        ViewUtils.setHintFromKey(countryField, "profile_placeholder_country");
        ViewUtils.setHintFromKey(emailField, "profile_placeholder_email");
        ViewUtils.setHintFromKey(phoneField, "profile_placeholder_phone");

        ViewUtils.setTextFromKey(rootView, R.id.lbl_firstname, "profile_label_firstname");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_name, "profile_label_lastname");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_function, "profile_lable_function");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_company, "profile_lable_company");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_country, "profile_lable_country");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_phone, "profile_label_phone");
        ViewUtils.setTextFromKey(rootView, R.id.lbl_email, "profile_lable_email");

        // Runs only for a freshly inflated view, because the reuse check above returns earlier.
        Analytics.trackScreen(this, Analytics.createEvent("90", "list", null));

        // Has to run after the lookups above, since populateFields writes into these fields and
        // reads photoView and initialsView.
        populateFields();
    }

    /**
     * Request codes: CAPTURE_IMAGE and SELECT_GALLERY come back in onActivityResult, the two
     * permission codes in onRequestPermissionsResult, where their difference decides which picker
     * opens after a grant, and MENU_SAVE is the save item's id.
     */
    protected static final int SELECT_GALLERY = 1;
    private static final int CAPTURE_IMAGE = 0;
    private static final int REQUEST_PERMISSION_CAMERA = 65;
    private static final int REQUEST_PERMISSION_GALLERY = 64;
    private static final int MENU_SAVE = 769;

    /**
     * Cached by getImagePath so the camera output, the processed photo, the uploaded file and the
     * deletes in removePicture and onDestroy all name the same file.
     */
    private String imagePath;

    /**
     * The options depend on whether a picture exists, either an imageurl key in the record or the
     * local file, and on the allow_import_from_camera_roll flag. Example: with a picture and the
     * flag false, the dialog lists take and remove.
     */
    private void showPictureOptions() {

        String take = Localization.Strings.get("profile_action_take_picture");
        String choose = Localization.Strings.get("profile_action_open_gallery");
        String remove = Localization.Strings.get("profile_action_delete");

        if (attendeeData.has("imageurl") || new File(getImagePath()).exists()) {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
                cs = new CharSequence[]{take, choose, remove};
            } else {
                cs = new CharSequence[]{take, remove};
            }
        } else {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
                cs = new CharSequence[]{take, choose};
            } else {
                cs = new CharSequence[]{take};
            }
        }

        new AlertDialog.Builder(getActivity()).setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Matching by text instead of by index is needed because positions shift between
                // the four layouts above; remove sits at index 1 without the gallery option and at
                // index 2 with it.
                final String selectedOption = (String) cs[which];
                if (selectedOption.equals(take)) {
                    requestCameraPermission();
                } else if (selectedOption.equals(choose)) {
                    requestGalleryPermission();
                } else if (selectedOption.equals(remove)) {
                    removePicture();
                }
            }
        }).show();
    }

    /**
     * When NetworkUtils.hasPermission reports CAMERA the camera opens directly. Otherwise it opens
     * only if camera, read and write storage are all granted; if not, all three are requested with
     * REQUEST_PERMISSION_CAMERA and the camera opens later from onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (!NetworkUtils.hasPermission(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_CAMERA);
            }
        } else {
            openCamera();
        }
    }

    /**
     * Same three-permission check as the camera path, but with REQUEST_PERMISSION_GALLERY so a
     * grant leads to openGallery.
     */
    private void requestGalleryPermission() {
        if (!NetworkUtils.hasPermission(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_GALLERY);
            }
        } else {
            openGallery();
        }
    }

    private void openCamera() {
        File file = new File(getImagePath());
        Uri outputFileUri;

        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            outputFileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        } else {
            outputFileUri = Uri.fromFile(file);
        }
        // Set to true right before another activity is launched, the same as in openGallery.
        PendingResult.Flag.set(getContext(), true);
        final Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Lets the camera app write to, and read, the content Uri given as EXTRA_OUTPUT.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Launched through the activity rather than the fragment, so the request code stays the
        // plain CAPTURE_IMAGE value that onActivityResult switches on.
        getActivity().startActivityForResult(intent, CAPTURE_IMAGE);
    }

    private void openGallery() {
        PendingResult.Flag.set(getContext(), true);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, SELECT_GALLERY);
    }

    /**
     * Clears the picture only locally: imageurl becomes empty, the initials replace the photo, and
     * the local file is deleted. saveProfile later sends that empty imageurl and the now-missing
     * file.
     */
    private void removePicture() {

        attendeeData.values.put("imageurl", "");

        photoView.setVisibility(View.GONE);
        initialsView.setVisibility(View.VISIBLE);

        // Example: firstname "ann" and name "de vries" give "ann de vries", split on runs of
        // spaces into [ann, de, vries], so initials become "ad", then "AD". A blank name trims to
        // "" and splits into [""], which the isEmpty check turns into empty initials.
        String[] intitialsItems = (attendeeData.get("firstname") + " " + attendeeData.get("name")).trim().split(" +");
        String initials = intitialsItems[0].isEmpty() ? "" : intitialsItems[0].substring(0, 1);
        if (intitialsItems.length > 1) {
            initials += intitialsItems[1].substring(0, 1);
        }
        initialsView.setText(initials.toUpperCase(Locale.getDefault()));

        File file = new File(getImagePath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * On first use the path is built from the external storage root, the attendee id and the
     * current milliseconds, e.g. id 42 at time 1000 gives <root>/images/attendee_421000.png, and
     * the images directory is created; later calls return the cached string.
     */
    private String getImagePath() {
        if (imagePath == null) {
            imagePath = Environment.getExternalStorageDirectory() + "/images/attendee_" + attendeeData.get("id") + System.currentTimeMillis() + ".png";
            new File(Environment.getExternalStorageDirectory() + "/images").mkdirs();
        }
        return imagePath;
    }

    /**
     * The camera already wrote to the getImagePath file, so source and target are the same path
     * here, passed with PNG, quality 100 and 800 by 800 bounds. A false result or any exception
     * ends in the generic toast.
     */
    @SuppressWarnings("deprecation")
    private void handleCameraResult() {
        String camImagePath = getImagePath();

        try {
            if (compressAndSave(camImagePath, getImagePath(), CompressFormat.PNG, 100, 800, 800)) {
                return;
            }

        } catch (Exception e) {
            Logger.errorLog.logError("TC: EditProfile", "Error while processing camera image : " + e.getMessage());
        }

        Toast.makeText(getActivity(), Localization.Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        File file = new File(getImagePath());
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, CAMERA in the requested order, decides; an empty array, which
        // Android delivers when the request is interrupted, leaves the picker closed.
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }

        if (requestCode == REQUEST_PERMISSION_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Cancelled pickers return here, so the handlers below only run on RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CAPTURE_IMAGE:
                handleCameraResult();
                break;
            case SELECT_GALLERY:
                handleGalleryResult(data);
                break;
            default:
                break;
        }
    }

    /**
     * Hands the encoding to ImageLoader.compressImage and, only when it reports success, decodes
     * the written target with default options and shows it. The returned flag lets callers choose
     * between returning and the error toast.
     */
    private boolean compressAndSave(String from, String to, CompressFormat outputFormat,
                                    int quality, float width, float height) {
        if (ImageLoader.compressImage(from, to, outputFormat, quality, width, height)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap resized = BitmapFactory.decodeFile(to, options);
            showPhoto(resized);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the picked Uri to a file path through the media store DATA column; the local
     * imagePath here is that source and hides the field, while getImagePath() is the target. Only
     * if both lookups give an empty path does the toast show without any file being written.
     */
    private void handleGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();

        String imagePath = getPathFromUri(selectedImageUri);

        if (StringUtils.isEmpty(imagePath)) {
            // No file path for this uri: copy the image into the media store and resolve that one
            imagePath = getPathFromUri(copyImageUri(getContext().getApplicationContext(), selectedImageUri));
            if(StringUtils.isEmpty(imagePath)) {
                Toast.makeText(getActivity(),
                        Localization.Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            if (compressAndSave(imagePath, getImagePath(), CompressFormat.PNG, 100, 800, 800)) {
                return;
            }

        } catch (Exception e) {
            Logger.errorLog.logError("TC: EditProfile", "Error while processing gallery image : " + e.getMessage());
        }

        Toast.makeText(getActivity(), Localization.Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an empty string for a null Uri, a null cursor or an empty result; otherwise it
     * returns whatever the DATA column holds.
     */
    private String getPathFromUri(Uri uri) {
        String path = "";

        if (uri == null) {
            return path;
        }

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(projection[0]);
                path = cursor.getString(column_index);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * The opposite of the visibility swap in removePicture: the photo shows and the initials hide.
     */
    private void showPhoto(Bitmap resized) {
        photoView.setImageBitmap(resized);
        photoView.setVisibility(View.VISIBLE);
        initialsView.setVisibility(View.GONE);
    }

    /**
     * An empty email passes; a non-empty one must contain a match for Patterns.EMAIL_ADDRESS, and
     * since find is used the address may sit among other text.
     */
    private void saveProfile() {
        if (emailField.getText() != null) {
            String email = emailField.getText().toString();
            if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                Toast.makeText(getContext(),
                        Localization.Strings.get("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The picture goes two ways: the record's imageurl, empty when absent or removed, and the
        // local file at getImagePath, which does not exist unless a photo was processed.
        ProfileApi.updateProfile(this,
                getActivity(),
                attendeeData.get("id"),
                attendeeData.get("eventid"),
                firstNameField.getText().toString(),
                lastNameField.getText().toString(),
                companyField.getText().toString(),
                functionField.getText().toString(),
                emailField.getText().toString(),
                phoneField.getText().toString(),
                descriptionField.getText().toString(),
                countryField.getText().toString(),
                attendeeData.get("imageurl", ""),
                new File(getImagePath()));

        // Not cancelable, so it stays up until onSaveSucceeded or onSaveFailed dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.Strings.get("general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();


        // Sent when the request is made, before any result arrives.
        Analytics2.Tracker.send("saveprofile", "registrant", attendeeData.get("id"));

    }

    /**
     * prepareData runs before the current user is read from the session, and attendeeData is
     * replaced with that user on each call.
     */
    private void populateFields() {
        prepareData();

        attendeeData = AppPrefs.UserSession.getCurrentUser(getContext());

        // The remote image is loaded when imageurl is present; otherwise the initials view takes
        // the photo's place.
        if (attendeeData.has("imageurl")) {
            ImageLoader.load(photoView, attendeeData.get("imageurl", false));
        } else {
            photoView.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            String intitials = StringUtils.getInitials(attendeeData.get("firstname"), attendeeData.get("name"));
            initialsView.setText(intitials);
        }

        firstNameField.setText(attendeeData.get("firstname"));
        lastNameField.setText(attendeeData.get("name"));
        functionField.setText(attendeeData.get("function"));
        companyField.setText(attendeeData.get("company"));
        descriptionField.setText(attendeeData.get("description"));
        countryField.setText(attendeeData.get("country"));
        emailField.setText(attendeeData.get("email"));
        phoneField.setText(attendeeData.get("phonenr"));

        // Read-only mode disables every field, hides the edit label and hides each row whose key
        // the record lacks, along with its divider where one exists. The picture listener is not
        // attached in this branch, so the options dialog cannot open.
        if (settings != null && settings.isReadOnly()) {
            getView().findViewById(R.id.edit).setVisibility(View.GONE);
            firstNameField.setEnabled(false);
            lastNameField.setEnabled(false);
            functionField.setEnabled(false);
            companyField.setEnabled(false);
            descriptionField.setEnabled(false);
            countryField.setEnabled(false);
            emailField.setEnabled(false);
            phoneField.setEnabled(false);

            if(!attendeeData.has("firstname")){
                getView().findViewById(R.id.wrap_firstname).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_firstname).setVisibility(View.GONE);
            }

            if(!attendeeData.has("name")){
                getView().findViewById(R.id.wrap_name).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_name).setVisibility(View.GONE);
            }

            if(!attendeeData.has("function")){
                getView().findViewById(R.id.wrap_function).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_function).setVisibility(View.GONE);
            }

            if(!attendeeData.has("company")){
                getView().findViewById(R.id.wrap_company).setVisibility(View.GONE);
            }

            // The description has no wrapper row, so the field itself is hidden.
            if(!attendeeData.has("description")){
                descriptionField.setVisibility(View.GONE);
                getView().findViewById(R.id.divider_description).setVisibility(View.GONE);
            }

            if(!attendeeData.has("country")){
                getView().findViewById(R.id.wrap_country).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_country).setVisibility(View.GONE);
            }

            if(!attendeeData.has("phonenr")){
                getView().findViewById(R.id.wrap_phone).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_phone).setVisibility(View.GONE);
            }

            if(!attendeeData.has("email")){
                getView().findViewById(R.id.wrap_email).setVisibility(View.GONE);
            }
        } else {
            // Only in editable mode does a tap on the picture area open showPictureOptions.
            getView().findViewById(R.id.picture).setOnClickListener(v -> showPictureOptions());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item uses the same condition as the editable branch of populateFields, so it
        // appears exactly when the form is editable.
        if(settings == null || !settings.isReadOnly()) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, Localization.Strings.get("profile_action_save"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After saving, the result still comes from the superclass.
        if (item.getItemId() == MENU_SAVE) {
            saveProfile();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveFailed() {
        // Checked for null and showing so a callback without a visible dialog does nothing here;
        // the form stays open for another attempt.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(getActivity(), Localization.Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveSucceeded() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Finishing the host activity ends the edit screen; the check covers a fragment already
        // detached when the callback arrives.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Static and free of fragment state; the content Uri it returns is what copyImageUri hands
     * back to handleGalleryResult.
     */
    public static Uri insertBitmapIntoMediaStore(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Stores the bitmap as a new media store image titled "Title" and returns its content Uri,
        // or null when the insert fails.
        String path = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                bitmap,
                "Title",
                null
        );

        return path == null ? null : Uri.parse(path);
    }

    /**
     * Only Uris with an authority are copied. A missing authority, a stream that cannot be opened
     * or an image that does not decode all return null, which getPathFromUri turns into an empty
     * path and handleGalleryResult into the error toast.
     */
    public static Uri copyImageUri(Context context, Uri sourceUri) {
        if(sourceUri.getAuthority() != null){
            Bitmap sourceBitmap = null;
            InputStream imageStream = null;
            try {
                imageStream = context.getContentResolver().openInputStream(sourceUri);
                sourceBitmap = BitmapFactory.decodeStream(imageStream);
            } catch (FileNotFoundException e) {
                Logger.errorLog.logError("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
            } finally {
                // Runs after both a successful decode and a FileNotFoundException, so the stream
                // is closed on either path.
                try {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                } catch (IOException e) {
                    Logger.errorLog.logError("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
                }
            }
            if(sourceBitmap != null) {
                return insertBitmapIntoMediaStore(context, sourceBitmap);
            }
        }
        return null;
    }
}
