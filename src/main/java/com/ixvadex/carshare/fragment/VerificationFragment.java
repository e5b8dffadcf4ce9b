/*
 * Runs a three-step account verification screen: phone number plus PIN, an insurance
 * questionnaire, then photos of three documents. Each step is a view group shown by
 * showTabAtIndex, and text watchers and click listeners re-check the inputs to enable or disable
 * that step's submit button. Submit methods send requests through the shared UserVerification
 * object and, on success, move to the next tab or pop back. Document photos come from a camera or
 * picker activity whose request code names both the source and the document; onActivityResult maps
 * it back, stores the image URI and refreshes thumbnails. The verification data, current tab and
 * pending camera URI are saved to the bundle and restored in onCreateView.
 */
package com.ixvadex.carshare.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.UserVerification;
import com.ixvadex.carshare.util.AlertDialogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VerificationFragment extends MainActivityFragment {
    /**
     * Camera request codes are 32xx and picker codes 31xx, and the last digit picks the document
     * (0 HKID, 1 address proof, 2 licence); onActivityResult handles both codes of a document in
     * one case.
     */
    public static final int RC_TAKE_PHOTO_HKID = 3200;
    public static final int RC_TAKE_PHOTO_ADDRESS = 3201;
    public static final int RC_TAKE_PHOTO_LICENSE = 3202;

    public static final int RC_SELECT_PHOTO_HKID = 3100;
    public static final int RC_SELECT_PHOTO_ADDRESS = 3101;
    public static final int RC_SELECT_PHOTO_LICENSE = 3102;

    /**
     * Declaration order matters: ordinals index mTabButtons and mTabs, choose the title in
     * showTabAtIndex, and are saved to the bundle, so reordering breaks both the view mapping and
     * state restore.
     */
    public enum Tab {
        PhoneTab,
        InsuranceTab,
        DocumentTab
    }

    /**
     * Must be non-null by the time onCreateView reaches showTabAtIndex and whenever state is
     * saved; it is set by the Tab constructor, the restored bundle, or showTabAtIndex.
     */
    private Tab mCurrentTab;

    /**
     * Holds the questionnaire answers and chosen document URIs and issues the verification
     * requests; saved as a Parcelable so a recreated fragment keeps what the user entered.
     */
    private UserVerification mUserVerification = new UserVerification();
    private TextView mTitleTextView;

    /**
     * Both arrays are filled in Tab ordinal order, so index i of each belongs to the same step.
     */
    private RadioButton[] mTabButtons;
    private ViewGroup[] mTabs;

    private EditText mPhoneNumberEditText;
    private EditText mPINEditText;
    private Button mSubmitPhoneNumberButton;
    private Button mSubmitPINButton;

    /**
     * One entry per question row, indexed 0 to NUM_QUESTIONS - 1 and filled in onCreateView.
     */
    private TextView[] mQuestionTextView = new TextView[NUM_QUESTIONS];
    private RadioButton[] mNegativeChoiceButton = new RadioButton[NUM_QUESTIONS];
    private RadioButton[] mPositiveChoiceButton = new RadioButton[NUM_QUESTIONS];
    private EditText mEmployerEditText;
    private EditText mJobTitleEditText;
    private Button mSubmitInsuranceButton;


    private Button mUploadHKIDButton;
    private Button mUploadAddressProofButton;
    private Button mUploadDriverLicense;


    private Button mSubmitDocumentsButton;
    /**
     * Target file URI handed to the camera or picker; onActivityResult falls back to it when the
     * result carries no data URI, which is why it is saved and restored.
     */
    private Uri mCameraOutputUri;

    public VerificationFragment() {}

    /**
     * Opens the screen on the given step; the no-argument constructor leaves the tab unset until
     * state is restored.
     */
    public VerificationFragment(Tab tab) {
        super();
        mCurrentTab = tab;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys must match the ones read back in onCreateView.
        outState.putParcelable("userVerification", mUserVerification);
        outState.putInt("currentTab", mCurrentTab.ordinal());
        if (mCameraOutputUri != null) outState.putString("cameraOutputUri", mCameraOutputUri.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its fields across configuration changes; the bundle restore
        // below covers the case where the fragment is created again.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            mUserVerification = savedInstanceState.getParcelable("userVerification");
            // The saved ordinal is turned back into a Tab, so it must be 0 to 2.
            mCurrentTab = Tab.values()[savedInstanceState.getInt("currentTab")];
            // The camera URI is saved only when one exists, so it is restored only when the string
            // is present.
            if (savedInstanceState.getString("cameraOutputUri") != null) {
                mCameraOutputUri = Uri.parse(savedInstanceState.getString("cameraOutputUri"));
            }
        }

        View v = inflater.inflate(R.layout.verification_fragment, container, false);

        mTitleTextView = (TextView)v.findViewById(R.id.titleTextView);
        RadioButton phoneTabButton = (RadioButton)v.findViewById(R.id.phoneTabButton);
        RadioButton insuranceTabButton = (RadioButton)v.findViewById(R.id.insuranceTabButton);
        RadioButton documentTabButton = (RadioButton)v.findViewById(R.id.documentTabButton);
        mTabButtons = new RadioButton[]{phoneTabButton, insuranceTabButton, documentTabButton};
        for(RadioButton b : mTabButtons) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        ViewGroup phoneTab = (ViewGroup)v.findViewById(R.id.phoneTab);
        ViewGroup insuranceTab = (ViewGroup)v.findViewById(R.id.insuranceTab);
        ViewGroup documentTab = (ViewGroup)v.findViewById(R.id.documentTab);
        mTabs = new ViewGroup[]{phoneTab, insuranceTab, documentTab};

        mPhoneNumberEditText = (EditText)v.findViewById(R.id.phoneNumberEditText);
        // Re-evaluates the phone submit button on every edit, so it is enabled exactly when the
        // field is non-empty.
        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumberDidChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPINEditText = (EditText)v.findViewById(R.id.PINEditText);
        mPINEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PINNumberDidChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSubmitPhoneNumberButton = (Button)v.findViewById(R.id.submitPhoneNumberButton);
        mSubmitPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoneButtonDidTap(mSubmitPhoneNumberButton);
            }
        });
        mSubmitPINButton = (Button)v.findViewById(R.id.submitPINButton);
        mSubmitPINButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPINButtonDidTap(mSubmitPINButton);
            }
        });

        // Sets both button states once so they match any text already in the fields before the
        // first edit.
        phoneNumberDidChange();
        PINNumberDidChange();

        // q_id and q_str are matched by index and both hold NUM_QUESTIONS (7) entries; each id is
        // a row whose question text and two radio buttons share the same child ids, so lookups are
        // scoped to the row.
        int[] q_id = new int[] {R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5, R.id.item_6, R.id.item_7};
        String[] q_str = new String[]{"Are you aged between 25 and 65?",
                "Do you have at least 2 years\u2019 valid driving licence?",
                "Have you been in motor accident in the past 3 years?",
                "Have you been refused insurance or had it terminated in the last 3 years?",
                "Has your licence been suspended or cancelled at any time in the past 5 years?",
                "Have you accumulated 6 traffic offence points in the past 3 years?",
                "Are you married?"};
        for (int i = 0; i < NUM_QUESTIONS; i++){
            View vi = v.findViewById(q_id[i]);
            mQuestionTextView[i] = (TextView)vi.findViewById(R.id.questionTextView);
            mQuestionTextView[i].setText(q_str[i]);
            mNegativeChoiceButton[i] = (RadioButton)vi.findViewById(R.id.negativeRadioButton);
            // Both choices of every row share one listener that recounts answered questions and
            // updates the insurance submit button.
            mNegativeChoiceButton[i].setOnClickListener(mChoiceOnClick);
            mPositiveChoiceButton[i] = (RadioButton)vi.findViewById(R.id.positiveRadioButton);
            mPositiveChoiceButton[i].setOnClickListener(mChoiceOnClick);
        }
        mEmployerEditText = (EditText)v.findViewById(R.id.employerEditText);
        mEmployerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insuranceAnswersDidChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mJobTitleEditText = (EditText)v.findViewById(R.id.jobTitleEditText);
        mJobTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insuranceAnswersDidChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSubmitInsuranceButton = (Button)v.findViewById(R.id.submitInsuranceButton);
        mSubmitInsuranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInsuranceButtonDidTap();
            }
        });
        // Starts the insurance button disabled at 0.7 alpha unless restored inputs already fill
        // everything.
        insuranceAnswersDidChange();

        mUploadHKIDButton = (Button)v.findViewById(R.id.uploadHKIDButton);
        mUploadAddressProofButton = (Button)v.findViewById(R.id.uploadAddressProofButton);
        mUploadDriverLicense = (Button)v.findViewById(R.id.uploadDriverLicenseButton);
        // All three upload buttons share one listener; promptPhotoSource tells them apart by view
        // id.
        mUploadHKIDButton.setOnClickListener(mUploadButtonOnClick);
        mUploadAddressProofButton.setOnClickListener(mUploadButtonOnClick);
        mUploadDriverLicense.setOnClickListener(mUploadButtonOnClick);
        mSubmitDocumentsButton = (Button)v.findViewById(R.id.submitDocumentsButton);
        mSubmitDocumentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDocumentsButtonDidTap();
            }
        });

        // Redraws thumbnails for any documents already held in mUserVerification, for example
        // after a restore, then syncs the documents submit button.
        updateButtonThumbnail(mUploadHKIDButton, UserVerification.DocumentType.HKID);
        updateButtonThumbnail(mUploadAddressProofButton, UserVerification.DocumentType.AddressProof);
        updateButtonThumbnail(mUploadDriverLicense, UserVerification.DocumentType.DriverLicense);
        updateSubmitDocumentButton();

        // Shows the starting or restored step and hides the other two.
        showTabAtIndex(mCurrentTab.ordinal());
        return v;
    }

    @Override
    public boolean shouldHideActionBar() { return true; }

    /**
     * Finds the tapped radio button by identity and shows the matching tab; a view not in
     * mTabButtons changes nothing.
     */
    public void tabButtonDidTap(View sender) {
        for(int i = 0; i < mTabButtons.length; i++) {
            if (sender == mTabButtons[i]) {
                showTabAtIndex(i);
                break;
            }
        }
    }

    /**
     * index must be 0 to 2. Example: index 1 checks the insurance radio button, sets the title to
     * "Insurance", records InsuranceTab, shows mTabs[1] and sets mTabs[0] and mTabs[2] to GONE.
     */
    public void showTabAtIndex(int index) {
        mTabButtons[index].setChecked(true);
        if (index == Tab.PhoneTab.ordinal()) {
            mTitleTextView.setText("Verify your phone");
        } else if (index == Tab.InsuranceTab.ordinal()) {
            mTitleTextView.setText("Insurance");
        } else if (index == Tab.DocumentTab.ordinal()) {
            mTitleTextView.setText("Almost Done!");
        }
        mCurrentTab = Tab.values()[index];
        for(int i = 0; i < mTabs.length; i++) {
            mTabs[i].setVisibility(index == i ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only checks for non-empty text; any format checking is left to the server.
     */
    private void phoneNumberDidChange() {
        mSubmitPhoneNumberButton.setEnabled(mPhoneNumberEditText.getText().length() > 0);
    }
    private void PINNumberDidChange() {
        mSubmitPINButton.setEnabled(mPINEditText.getText().length() > 0);
    }

    /**
     * Sends the field text as typed while a loading indicator shows. The callback checks isAdded
     * first because the fragment may have been detached when the response arrives. On success the
     * screen stays on the phone tab so the user can enter the PIN sent by SMS.
     */
    public void submitPhoneButtonDidTap(View sender) {
        startLoading();
        // The callback is attached with onEnd before commit() sends the request.
        mUserVerification.submitPhoneNumber(mPhoneNumberEditText.getText().toString()).onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                if(isAdded()) {
                    stopLoading();
                    if(response.isSuccess()) {
                        hideSoftKeyBoard();
                        AlertDialogUtil.showAlertDialog(getMainActivity(), "Success", "We'll send the PIN number to your phone shortly.");
                    } else {
                        AlertDialogUtil.showAlertDialog(getMainActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }
        }).commit();
    }

    /**
     * On a successful PIN check, goes to the insurance step unless the session's logged-in user is
     * already insurance-verified, in which case the whole screen is popped.
     */
    public void submitPINButtonDidTap(View sender) {
        startLoading();
        mUserVerification.submitPIN(mPINEditText.getText().toString()).onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                if(isAdded()) {
                    stopLoading();
                    if(response.isSuccess()) {
                        hideSoftKeyBoard();
                        if (!CarShareSession.sharedSession().getLoginUser().isInsuranceVerified()) {
                            showTabAtIndex(Tab.InsuranceTab.ordinal());
                        }
                        else
                        {
                            getMainActivity().popback();
                        }
                    } else {
                        AlertDialogUtil.showAlertDialog(getMainActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }
        }).commit();
    }

    /**
     * Sizes the three question arrays and drives every questionnaire loop; it must equal the
     * lengths of q_id and q_str in onCreateView.
     */
    public static final int NUM_QUESTIONS = 7;

    public View.OnClickListener mChoiceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            insuranceAnswersDidChange();
        }
    };

    /**
     * Marks the tapped choice as selected and its partner in the same row as unselected, then
     * recounts. It uses the selected state, which is separate from the checked state that
     * insuranceAnswersDidChange counts.
     */
    public void choiceDidSelect(View sender) {
        for (int i = 0; i < VerificationFragment.NUM_QUESTIONS; i++) {
            if (mPositiveChoiceButton[i] == sender) {
                mPositiveChoiceButton[i].setSelected(true);
                mNegativeChoiceButton[i].setSelected(false);
            } else if (mNegativeChoiceButton[i] == sender) {
                mPositiveChoiceButton[i].setSelected(false);
                mNegativeChoiceButton[i].setSelected(true);
            }
        }
        insuranceAnswersDidChange();

    }

    /**
     * Counts rows with either radio button checked; submit is enabled only when all 7 are answered
     * and both job title and employer are non-empty. Example: 6 answers with both text fields
     * filled gives false, a disabled button and 0.7 alpha. The result is returned so
     * submitInsuranceButtonDidTap can reuse it as a guard.
     */
    private boolean insuranceAnswersDidChange() {
        int completedAnswers = 0;
        for (int i = 0; i < VerificationFragment.NUM_QUESTIONS; i++) {
            if (mPositiveChoiceButton[i].isChecked() || mNegativeChoiceButton[i].isChecked()) {
                completedAnswers++;
            }
        }
        boolean isFilledAll = completedAnswers == VerificationFragment.NUM_QUESTIONS && mJobTitleEditText.getText().length() > 0 && mEmployerEditText.getText().length() > 0;
        if (isFilledAll) {
            mSubmitInsuranceButton.setEnabled(true);
            mSubmitInsuranceButton.setAlpha(1f);
        } else {
            mSubmitInsuranceButton.setEnabled(false);
            mSubmitInsuranceButton.setAlpha(0.7f);
        }
        return isFilledAll;
    }

    private void submitInsuranceButtonDidTap() {
        // Re-checks completeness, so every row is answered when answers are recorded below.
        if (insuranceAnswersDidChange()) {
            String jobTitle = mJobTitleEditText.getText().toString();
            String employer = mEmployerEditText.getText().toString();
            for (int i = 0; i < VerificationFragment.NUM_QUESTIONS; i++) {
                boolean isTick = mPositiveChoiceButton[i].isChecked();
                // Answer i is 1 when the positive choice is checked and 0 otherwise. Example: a
                // positive answer on the age question gives setAnswer(0, 1).
                mUserVerification.setAnswer(i, isTick?1:0);
            }
            startLoading();
            hideSoftKeyBoard();
            mUserVerification.submitInsuranceAnswers(employer, jobTitle).onEnd(new CarShareAPI.CarShareAPICallback() {
                @Override
                public void done(CarShareAPI.Response response) {
                    // Loading stops before the detach check; the tab switch and dialogs run only
                    // while the fragment is still added.
                    stopLoading();
                    if (!isAdded()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        // Moves to the document step unless the logged-in user already has
                        // documents uploaded, in which case the screen is popped.
                        if (!CarShareSession.sharedSession().getLoginUser().isDocumentUploaded()) {
                            showTabAtIndex(Tab.DocumentTab.ordinal());
                        }
                        else {
                            getMainActivity().popback();
                        }
                    } else {
                        AlertDialogUtil.showAlertDialog(getMainActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }).commit();
        }
    }

    public View.OnClickListener mUploadButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadButtonDidTap(v);
        }
    };

    private void uploadButtonDidTap(View v) {
        promptPhotoSource(v);
    }


    /**
     * Item 0 launches the camera and item 1 the picker. "Cancel" (item 2) matches neither branch,
     * so the dialog just closes. The request code comes from the sender's view id, and an id other
     * than the three upload buttons starts nothing.
     */
    protected void promptPhotoSource(final View sender)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle("Select your image source");

        String[] items = { "Take From Camera","Select From Storage", "Cancel" };

        dialog.setItems(items,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which==0)
                {
                    switch (sender.getId()) {
                        case R.id.uploadHKIDButton:
                            startTakePictureActivity(RC_TAKE_PHOTO_HKID);
                            break;
                        case R.id.uploadAddressProofButton:
                            startTakePictureActivity(RC_TAKE_PHOTO_ADDRESS);
                            break;
                        case R.id.uploadDriverLicenseButton:
                            startTakePictureActivity(RC_TAKE_PHOTO_LICENSE);
                            break;
                    }
                }
                else if(which==1)
                {
                    switch (sender.getId()) {
                        case R.id.uploadHKIDButton:
                            startSelectPictureActivity(RC_SELECT_PHOTO_HKID);
                            break;
                        case R.id.uploadAddressProofButton:
                            startSelectPictureActivity(RC_SELECT_PHOTO_ADDRESS);
                            break;
                        case R.id.uploadDriverLicenseButton:
                            startSelectPictureActivity(RC_SELECT_PHOTO_LICENSE);
                            break;
                    }
                }
            }
        });

        dialog.setCancelable(true);

        dialog.show();
    }

    protected void startSelectPictureActivity(int resultCode) {
        // Picker target files go in the app cache directory and are named with a millisecond
        // timestamp followed by "_upload.jpg".
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + "_upload.jpg";
        File photo = new File(getMainActivity().getCacheDir(), timestamp);
        mCameraOutputUri = Uri.fromFile(photo);

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputUri);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), resultCode);
    }

    protected void startTakePictureActivity(int resultCode) {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI is stored before launching so onActivityResult can find the photo even when the
        // camera returns no data intent.
        mCameraOutputUri = getOutputMediaFileUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputUri);
        startActivityForResult(cameraIntent, resultCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out, leaves documents and
        // thumbnails unchanged.
        if(resultCode == Activity.RESULT_OK)
        {
            Uri photoUri;
            // A picker result carries the chosen image in getData(); otherwise the URI prepared
            // before launch is used.
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
            } else {
                photoUri = mCameraOutputUri;
            }
            UserVerification.DocumentType docType = null;
            Button uploadButton = null;
            // Folds the camera and picker codes of each document into one branch; an unknown
            // request code leaves uploadButton null, so no document is stored, but the submit
            // button is still refreshed.
            switch (requestCode) {
                case RC_SELECT_PHOTO_HKID:
                case RC_TAKE_PHOTO_HKID:
                    uploadButton = mUploadHKIDButton;
                    docType = UserVerification.DocumentType.HKID;
                    break;
                case RC_SELECT_PHOTO_ADDRESS:
                case RC_TAKE_PHOTO_ADDRESS:
                    uploadButton = mUploadAddressProofButton;
                    docType = UserVerification.DocumentType.AddressProof;
                    break;
                case RC_SELECT_PHOTO_LICENSE:
                case RC_TAKE_PHOTO_LICENSE:
                    uploadButton = mUploadDriverLicense;
                    docType = UserVerification.DocumentType.DriverLicense;
            }
            if (uploadButton != null) {
                mUserVerification.setDocument(getMainActivity(), docType, photoUri);
                updateButtonThumbnail(uploadButton, docType);
            }
            updateSubmitDocumentButton();
        }
    }

    /**
     * Compound drawables are ordered left, top, right, bottom, so index 2 is the right-hand
     * drawable. The thumbnail replaces it using the same bounds, so the layout must give each
     * upload button a right drawable. With no thumbnail for the document, the button is left as it
     * is.
     */
    private void updateButtonThumbnail(Button button, UserVerification.DocumentType documentType) {
        Drawable[] drawables = button.getCompoundDrawables();
        Bitmap thumbnail = mUserVerification.getDocumentThumbnail(getMainActivity(), documentType);
        if (thumbnail != null) {
            Drawable thumbnailDrawable = new BitmapDrawable(getResources(), thumbnail);
            thumbnailDrawable.setBounds(drawables[2].getBounds());
            button.setCompoundDrawables(drawables[0], drawables[1], thumbnailDrawable, drawables[3]);
        }

    }

    // Builds a file URI under DCIM/Camera for the camera app to write the photo to
    private Uri getOutputMediaFileUri() {

        File MediaStoreDir;

        // An unmounted external storage is only logged; the path below is built either way.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d("MediaStore", "SD not found");
        }

        MediaStoreDir = new File(Environment.getExternalStorageDirectory(),
                "/DCIM/Camera/");

        // A failed mkdirs is also only logged, and the URI is still returned.
        if (!MediaStoreDir.exists())
            if (!MediaStoreDir.mkdirs()) {
                Log.d("MediaStore", "Error create DIr");
            }

        String MediaStoreFileName;
        // Camera file names use one-second resolution, unlike the millisecond names used for
        // picker files.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        MediaStoreFileName = MediaStoreDir.getPath() + File.separator + "IMG_" + timestamp + ".jpg";

        File mediaFile = new File(MediaStoreFileName);
        return Uri.fromFile(mediaFile);
    }

    /**
     * Uploads every stored document in one request. Success here means a status code of exactly
     * 200, after which the screen is popped.
     */
    private void submitDocumentsButtonDidTap() {
        startLoading();
        mUserVerification.uploadDocuments(getMainActivity()).onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                stopLoading();
                if (isAdded()) {
                    if (response.getStatusCode() == 200) {
                        getMainActivity().popback();
                    } else {
                        AlertDialogUtil.showAlertDialog(getMainActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }
        }).commit();
    }

    /**
     * Driven by mUserVerification.isReadyForUpload(); called at view creation and after every
     * successful activity result, so it follows each change to the stored documents.
     */
    private void updateSubmitDocumentButton() {
        if (mUserVerification.isReadyForUpload()) {
            mSubmitDocumentsButton.setAlpha(1f);
            mSubmitDocumentsButton.setEnabled(true);
        } else {
            mSubmitDocumentsButton.setAlpha(0.7f);
            mSubmitDocumentsButton.setEnabled(false);
        }
    }

}
