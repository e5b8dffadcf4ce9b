/*
 * Lets a renter choose pickup and return times for a car, shows the server's insurance and rental
 * quote, creates a booking, then takes card details and sends them to an external payment page
 * inside a WebView. Date and time picker dialogs write into mPickDate and mUntilDate. Each change
 * zeroes the stored prices, redraws the buttons through updateButtons and asks for a new quote
 * through getPriceFromServer. Once a booking exists, either passed in or created by the request
 * button, the time buttons lock, the request button turns into a payment button and the cancel
 * link appears. Payment runs in a fixed order: the card dialog validates the input and copies it
 * into the fragment's card fields, startTransaction tells the server that payment is starting,
 * then the WebView client posts an auto-submitting form and watches redirects for the result that
 * payDollarDidEndWithResult acts on.
 */
package com.ixvadex.carshare.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Booking;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.User;
import com.ixvadex.carshare.util.AlertDialogUtil;
import com.ixvadex.carshare.util.DateUtil;
import com.ixvadex.carshare.view.CustomTimePicker;
import com.ixvadex.carshare.view.CustomTimePickerDialog;
import com.ixvadex.carshare.view.HackedTimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RequestCarFragment extends MainActivityFragment {
    private Car mCar;
    private Booking mBooking;

    /**
     * Pickup and return instants. They drive the validity checks, the button labels and the price
     * queries, and setBooking replaces both together.
     */
    private Date mPickDate;
    private Date mUntilDate;
    /**
     * Server-quoted prices. A sum of 0 means no quote yet, and updatePrices then shows
     * placeholders instead of a total.
     */
    private double mRentalPrice;
    private double mInsuranceFee;
    /**
     * Kept so that startTransaction can dismiss the card dialog after the server replies; it stays
     * null until showCreditCardFragment runs.
     */
    private CreditCardFragment mCreditCardFragment;

    @Override
    public boolean shouldHideActionBar() {
        return true;
    }

    /**
     * The framework uses this constructor when it recreates the fragment. In that case the car and
     * booking come back from the argument bundle in onCreateView.
     */
    public RequestCarFragment() {

    }

    /**
     * Stores the car and booking and mirrors them into the arguments bundle so onCreateView can
     * restore them after recreation. The booking key is written only when a booking exists, so a
     * restored request without one reads null and gets default times again.
     */
    public RequestCarFragment(Car car, Booking booking) {
        this.mCar = car;
        this.setBooking(booking);

        Bundle bundle = new Bundle();
        bundle.putParcelable("car", this.mCar);
        if (this.mBooking != null) {
            bundle.putParcelable("booking", this.mBooking);
        }
        this.setArguments(bundle);
    }

    /**
     * With no booking, pickup defaults to the next whole hour and return to three hours after
     * that: at 14:20 pickup becomes 15:00 and return 18:00. With a booking, its dates and server
     * prices are used instead.
     */
    public void setBooking(Booking booking) {
        this.mBooking = booking;
        if (booking == null) {
            Calendar c = Calendar.getInstance();
            // Calendar is lenient by default, so at 23:40 the hour becomes 24 and rolls over to
            // midnight of the next day.
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 1);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            this.mPickDate = c.getTime();
            // Adds to the calendar already moved to the pickup hour, so return is three hours
            // after pickup, not three hours after now.
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 3);
            this.mUntilDate = c.getTime();
        }
        else {
            // Prices are taken from the booking only on this path. On the null path they keep
            // their current values, which are 0 on a fresh fragment.
            this.mPickDate = this.mBooking.getPickupDate();
            this.mUntilDate = this.mBooking.getReturnDate();

            this.mRentalPrice = this.mBooking.getServerRentalPrice();
            this.mInsuranceFee = this.mBooking.getServerInsurancePrice();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.request_car_fragment, container, false);

        // Car and booking are read back from the arguments only on recreation. On first creation
        // the two-argument constructor already set them, and re-running setBooking here would
        // reset the chosen times.
        if (savedInstanceState != null) {
            this.mCar = getArguments().getParcelable("car");
            this.setBooking((Booking) getArguments().getParcelable("booking"));
        }

        // The request form and the payment WebView share this screen. showWebView and hideWebView
        // switch between them by visibility.
        this.mRequestLayout = (ViewGroup)rootView.findViewById(R.id.requestLayout);
        this.mWebView = (WebView)rootView.findViewById(R.id.webView);
        this.mDurationTextView = (TextView)rootView.findViewById(R.id.durationTextView);
        this.mDollarTextView = (TextView) rootView.findViewById(R.id.dollarTextView);
        this.mPriceTextView = (TextView)rootView.findViewById(R.id.priceTextView);

        this.mPickupDateButton = (Button)rootView.findViewById(R.id.pickupDateButton);
        this.mPickupTimeButton = (Button)rootView.findViewById(R.id.pickupTimeButton);
        this.mUntilDateButton = (Button)rootView.findViewById(R.id.untilDateButton);
        this.mUntilTimeButton = (Button)rootView.findViewById(R.id.untilTimeButton);

        // All of these buttons share onClickListener, which dispatches by comparing the clicked
        // view with the stored references.
        this.mPickupDateButton.setOnClickListener(onClickListener);
        this.mPickupTimeButton.setOnClickListener(onClickListener);
        this.mUntilDateButton.setOnClickListener(onClickListener);
        this.mUntilTimeButton.setOnClickListener(onClickListener);

        this.mInsuranceFeeTextView = (TextView)rootView.findViewById(R.id.insuranceFeeTextView);
        this.mRentalPriceTextView = (TextView)rootView.findViewById(R.id.rentalPriceTextView);
        this.mInfoInsuranceButton = (ImageButton)rootView.findViewById(R.id.infoInsuranceButton);
        this.mInfoRentalButton = (ImageButton)rootView.findViewById(R.id.infoRentalButton);
        this.mInfoInsuranceButton.setOnClickListener(onClickListener);
        this.mInfoRentalButton.setOnClickListener(onClickListener);

        this.mRequestButton = (Button)rootView.findViewById(R.id.requestButton);
        this.mRequestButton.setOnClickListener(onClickListener);
        this.mCancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        // The cancel link starts hidden; updateButtons shows it once a booking exists.
        this.mCancelButton.setVisibility(View.GONE);
        this.mCancelButton.setPaintFlags(this.mCancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling needs a second confirmation, and only the dialog's confirming button
                // reaches confirmCancelBooking.
                AlertDialogUtil.showConfirmCancelAlert(getActivity(), mBooking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmCancelBooking();
                    }
                });
            }
        });

        // Draws the current times and prices first, then refreshes from the server. A new request
        // fetches a quote, while an existing booking is reloaded by id so its state and prices are
        // current.
        this.updateButtons();
        this.updatePrices();
        if (this.mBooking == null) {
            this.getPriceFromServer();
        }
        else {
            this.getBookingFromServer(this.mBooking.getId());
        }
        return rootView;
    }

    /**
     * An existing booking skips creation and goes straight to card entry. Otherwise a booking is
     * created for the chosen times, and card entry opens only when the server returns it in the
     * pending-payment state. Any other state, or a response with no parsed booking, shows a
     * request-failed alert.
     */
    private void requestButtonDidPress() {
        if (this.mBooking != null) {
            this.showCreditCardFragment();
        }
        else {
            this.startLoading();
            Booking.createBooking(this.mCar.getCarId(), this.mPickDate, this.mUntilDate).onEnd(
                    new CarShareAPI.CarShareAPICallback() {
                        @Override
                        public void done(CarShareAPI.Response response) {
                            // The reply can arrive after the fragment has been detached, so all UI
                            // work is skipped in that case.
                            if (isAdded()) {
                                stopLoading();
                                Booking b = (Booking) response.getParsedObject();
                                if (b != null) {
                                    if (b.getState().equals(Booking.BookingStatePendingPayment)) {
                                        setBooking(b);
                                        showCreditCardFragment();
                                    } else {
                                        AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                                    }
                                    // Runs for both outcomes of a parsed booking, because
                                    // setBooking may have locked the time buttons and switched the
                                    // request button into payment mode.
                                    updateButtons();
                                    // Drops the session's cached renter bookings whenever the
                                    // server returned a booking, whatever its state.
                                    CarShareSession.sharedSession().setCachedRenterBookings(null);
                                } else {
                                    AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                                }
                            }
                        }
                    }).commit();
        }
    }

    /**
     * A new dialog is created on each call, and the reference is kept so startTransaction can
     * dismiss it.
     */
    public void showCreditCardFragment() {
        this.mCreditCardFragment = new CreditCardFragment();
        this.mCreditCardFragment.show(getFragmentManager(), "creditCard");
    }

    /**
     * Card entry dialog, an inner class tied to the outer fragment. It reads the outer booking for
     * the reference and deposit text. On confirm it writes the entered values into the outer
     * fragment's card fields and calls the outer startTransaction.
     */
    class CreditCardFragment extends DialogFragment {
        EditText mCardNumberEditText;
        EditText mMonthEditText;
        EditText mYearEditText;
        EditText mCvcEditText;
        EditText mNameEditText;
        Button mConfirmButton;
        Button mCancelButton;
        TextView mBookingRefTextView;
        ImageButton mInfoButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.booking_credit_card, container, false);

            this.mCardNumberEditText = (EditText)view.findViewById(R.id.cardNumberEditText);
            this.mMonthEditText = (EditText)view.findViewById(R.id.monthEditText);
            this.mYearEditText = (EditText)view.findViewById(R.id.yearEditText);
            this.mCvcEditText = (EditText)view.findViewById(R.id.cvcEditText);
            this.mNameEditText = (EditText)view.findViewById(R.id.nameEditText);
            this.mConfirmButton = (Button)view.findViewById(R.id.confirmButton);
            this.mBookingRefTextView = (TextView)view.findViewById(R.id.bookingRefTextView);
            this.mInfoButton = (ImageButton)view.findViewById(R.id.infoButton);

            // Every edit revalidates all fields, so after each keystroke the confirm button's
            // enabled state matches the whole form.
            this.mCardNumberEditText.addTextChangedListener(onTextChanged);
            this.mMonthEditText.addTextChangedListener(onTextChanged);
            this.mYearEditText.addTextChangedListener(onTextChanged);
            this.mCvcEditText.addTextChangedListener(onTextChanged);
            this.mCardNumberEditText.addTextChangedListener(onTextChanged);
            this.mNameEditText.addTextChangedListener(onTextChanged);

            this.mBookingRefTextView.setText(mBooking.getBookingRef());
            this.mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RequestCarFragment.this.showRentalInfoDialog(view);
                }
            });
            this.mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { confirmButtonDidPress(); }
            });

            TextView infoTextView = (TextView) view.findViewById(R.id.infoTextView);
            // %.0f rounds the deposit to whole dollars, so 1500.4 shows as 1500.
            infoTextView.setText(String.format("Your billing information will only be charged after owner has confirmed the rental. A deposit of HKD$%.0f will be authorized.", mBooking.getAuthorizeAmount()));
            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Removes the dialog's title bar. The window feature has to be requested before the
            // content is set, and this dialog is created before onCreateView supplies its content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        private TextWatcher onTextChanged = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                validateInput();
            }
        };

        /**
         * Checks lengths only: card number 13 to 16 characters, month exactly 2, year exactly 4,
         * CVC exactly 3 and name longer than 3. Each field is recoloured on its own so every bad
         * field shows at once. The confirm button is disabled and dimmed unless all five pass.
         * Spaces count toward the length, so a 16-digit number typed with three spaces has 19
         * characters and fails.
         */
        public boolean validateInput() {
            final int errorColor = Color.RED;
            final int normalColor = Color.BLACK;

            boolean valid = true;

            if (this.mCardNumberEditText.length() >= 13 && this.mCardNumberEditText.length() <= 16) {
                this.mCardNumberEditText.setTextColor(normalColor);
            }
            else {
                valid = false;
                this.mCardNumberEditText.setTextColor(errorColor);
            }

            if (this.mMonthEditText.length() != 2) {
                valid = false;
                this.mMonthEditText.setTextColor(errorColor);
            }
            else {
                this.mMonthEditText.setTextColor(normalColor);
            }

            if (this.mYearEditText.length() != 4) {
                valid = false;
                this.mYearEditText.setTextColor(errorColor);
            }
            else {
                this.mYearEditText.setTextColor(normalColor);
            }

            if (this.mCvcEditText.length() != 3) {
                valid = false;
                this.mCvcEditText.setTextColor(errorColor);
            }
            else {
                this.mCvcEditText.setTextColor(normalColor);
            }

            // Because the test is <= 3, a three-character name fails and four characters pass.
            if (this.mNameEditText.length() <= 3) {
                valid = false;
                this.mNameEditText.setTextColor(errorColor);
            }
            else {
                this.mNameEditText.setTextColor(normalColor);
            }

            this.mConfirmButton.setEnabled(valid);
            this.mConfirmButton.setAlpha(valid? 1.0f: 0.7f);
            return valid;
        }

        /**
         * Revalidates instead of relying on the button state, then copies the text into the outer
         * fragment's fields, where formData reads it later.
         */
        public void confirmButtonDidPress() {
            boolean valid = this.validateInput();

            if (valid) {
                mCardNumber = mCardNumberEditText.getText().toString();
                mCardMonth = mMonthEditText.getText().toString();
                mCardYear = mYearEditText.getText().toString();
                mCardCvc = mCvcEditText.getText().toString();
                mCardName = mNameEditText.getText().toString();

                startTransaction();
            }
        }
    }

    /**
     * Builds the auto-submitting payment form and watches the WebView's navigation for the
     * redirect back to the booking API, which carries the result.
     */
    class PayDollarWebViewClient extends WebViewClient {
        /**
         * These values are placed in each return URL and come back in the carshare_cb_result
         * parameter. Only success is compared explicitly; every other value, including null, goes
         * down the failure path.
         */
        public static final String PayDollarResultSuccess = "success";
        public static final String PayDollarResultFail = "fail";
        public static final String PayDollarResultError = "error";

        /**
         * Form markup under construction. formData starts a new buffer on each call, so a second
         * payment attempt does not append to the previous form.
         */
        StringBuffer s = new StringBuffer();
        String mCallbackResult;
        String mErrorMessage;

        // Drops the query string so the callback parameters stay out of the log
        private String withoutQuery(String url) {
            // A null url is returned unchanged, and a url without '?' is returned whole.
            int queryStart = url == null ? -1 : url.indexOf('?');
            return queryStart < 0 ? url : url.substring(0, queryStart);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("carshare", "onPageStarted " + withoutQuery(url));
            // Each page start shows the loading overlay and each finish hides it, so progress
            // stays visible across the gateway's redirects.
            startLoading("Transaction in progress...");
        }
        public void onPageFinished(WebView view, String url) {
            Log.d("carshare", "onPageFinished " + withoutQuery(url));
            stopLoading();
        }
        /**
         * Returns true only for a return URL on the booking API that carries the result parameter.
         * That stops the WebView from loading it and hands the result to the fragment; every other
         * URL loads normally. For example, a redirect ending in carshare_cb_result=fail with an
         * errorMsg parameter sets both fields and reaches the failure branch.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("carshare", "should override Loading " + withoutQuery(url));
            boolean stopLoading = false;
            if (url.startsWith("https://api.vehicle-rental.example/api") && url.contains("carshare_cb_result=")) {
                Uri u = Uri.parse(url);
                if (u != null) {
                    this.mCallbackResult = u.getQueryParameter("carshare_cb_result");
                    this.mErrorMessage = u.getQueryParameter("errorMsg");
                }
                // Called with whatever the fields hold, even if the URL could not be parsed; a
                // null result takes the failure branch.
                payDollarDidEndWithResult(this.mCallbackResult, this.mErrorMessage);
                stopLoading = true;
            }
            return stopLoading;
        }
        public void onLoadResource(WebView view, String url) {
            Log.d("carshare", "on load resources " + withoutQuery(url));
        }

        protected void param(String key, String value) {
            // Values are HTML-escaped so that a quote in, for example, the cardholder name stays
            // inside the value attribute. Keys are written as given, and a null value is appended
            // as the text null.
            String safeValue = value == null ? null : TextUtils.htmlEncode(value);
            s.append("<input type=\"hidden\" name=\"" + key + "\" value=\"" + safeValue + "\">");
        }

        /**
         * Picks the payment method from the number after removing spaces. A leading 4 followed by
         * at least six digits gives VISA, and 51 to 55 followed by at least five digits gives
         * Master. For 5412345678901234 the second pattern matches; anything that fits neither
         * pattern also falls back to VISA.
         */
        public String testCardType() {
            String card = mCardNumber.replace(" ", "");

            return card.matches("^4[0-9]{6,}") ? "VISA"
                    : card.matches("^5[1-5][0-9]{5,}") ? "Master"
                    : "VISA";
        }

        /**
         * The booking reference and the result type travel in the return URL, and that is how
         * shouldOverrideUrlLoading later recognises the outcome.
         */
        public String urlForType(String type) {
            return "https://api.vehicle-rental.example/api/users/renter_bookings/" + mBooking.getBookingRef() + "?carshare_cb_result=" + type;
        }

        /**
         * Produces a page whose onload handler submits a hidden POST form to the gateway, which is
         * why showWebView enables JavaScript. The form carries the amount, the card fields from
         * the card dialog, the booking reference as the order reference, a hash supplied by the
         * booking and the three return URLs.
         */
        public String formData() {
            s = new StringBuffer();
            s.append("<html><body onload='document.getElementById(\"form\").submit();'>");
            s.append("<form id=\"form\" name=\"payFormCcard\" method=\"post\" action=\"https://www.paydollar.com/b2c2/eng/dPayment/payComp.jsp\">");
            param("amount", mBooking.getAuthorizeAmount()+"");
            param("cardHolder", mCardName);
            param("cardNo", mCardNumber);
            param("currCode", "344");
            param("epMonth", mCardMonth);
            param("epYear", mCardYear);

            param("errorUrl", urlForType(PayDollarResultError));
            param("failUrl", urlForType(PayDollarResultFail));
            param("lang", "E");
            param("merchantId", "YOUR_MERCHANT_ID");
            param("orderRef", mBooking.getBookingRef());
            param("pMethod", this.testCardType());
            param("payType", "H");
            // Embeds the logged-in user's id, for example (id=42).
            param("remark", String.format("(id=%d)", User.getLoginUser().getId()));
            param("secureHash", mBooking.getSecureHash());
            param("securityCode", mCardCvc);
            param("successUrl", urlForType(PayDollarResultSuccess));
            s.append("</form>");
            s.append("</body></html>");
            return s.toString();
        }

        public void post(WebView webView) {
            // A null encoding argument means the data is not base64; the markup is loaded as
            // given, with the charset named in the MIME type.
            webView.loadData(formData(), "text/html; charset=UTF-8", null);
        }
    }

    /**
     * Written by the card dialog's confirmButtonDidPress and read only by PayDollarWebViewClient
     * when it builds the form.
     */
    String mCardNumber;
    String mCardMonth;
    String mCardYear;
    String mCardCvc;
    String mCardName;
    /**
     * One client per fragment, so its result fields and form buffer carry over between payment
     * attempts.
     */
    PayDollarWebViewClient mWebViewClient = new PayDollarWebViewClient();

    /**
     * Tells the server that payment is starting before any card data goes to the gateway. The card
     * dialog is dismissed in either case. The gateway page opens if the call succeeded or the
     * booking is already in the payment-in-progress state; otherwise the generic error alert
     * appears.
     */
    public void startTransaction() {
        this.startLoading();
        mBooking.submitPayment().onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                if (isAdded()) {
                    stopLoading();
                    if (mCreditCardFragment != null) {
                        mCreditCardFragment.dismiss();
                    }

                    if (!response.isSuccess() && !mBooking.getState().equals(Booking.BookingStatePaymentInProgress)) {
                        showErrorAlert(null);
                    } else {
                        showWebView();
                        // Keeps the screen on while the gateway page runs;
                        // payDollarDidEndWithResult clears the flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mWebViewClient.post(mWebView);
                    }
                }
            }
        }).commit();
    }

    /**
     * Only success ends the flow: it closes the WebView, confirms the request and returns to the
     * previous screen. Any other result, including null, reports the gateway message to the
     * server, brings back the request form and shows the error alert.
     */
    private void payDollarDidEndWithResult(String result, String errorMessage) {
        if (isAdded()) {
            stopLoading();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (PayDollarWebViewClient.PayDollarResultSuccess.equals(result)) {
                hideWebView();
                AlertDialogUtil.showAlertDialog(getActivity(), "Car Requested!", "Your request has been sent. Please allow 24 hours to review your request. Thank you!");
                getMainActivity().popback();
            }
            else {
                mBooking.submitPaymentError(errorMessage).commit();
                hideWebView();
                showErrorAlert(errorMessage);
            }
        }
    }

    public void showErrorAlert(String errorMessage) {
        // Puts the gateway message first when there is one and always adds the booking reference,
        // so a declined card reads as the message, then the instruction, then (ref: followed by
        // the booking reference).
        String msg = (errorMessage != null ? errorMessage + " " : "") + String.format("Please check your credit card number is inputted correctly or contact our support. (ref: %s)", mBooking.getBookingRef());
        AlertDialogUtil.showAlertDialog(getActivity(), "Unable to complete the transaction", msg);
    }

    /**
     * Hides the request form, installs the client that watches for the result and enables
     * JavaScript, which the generated form needs in order to submit itself on load. Long presses
     * are consumed so no selection or context menu appears.
     */
    private void showWebView() {
        this.mRequestLayout.setVisibility(View.GONE);
        this.mWebView.setVisibility(View.VISIBLE);
        this.mWebView.setWebViewClient(mWebViewClient);
        this.mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.mWebView.setLongClickable(false);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void hideWebView() {
        this.mRequestLayout.setVisibility(View.VISIBLE);
        this.mWebView.setVisibility(View.GONE);
    }

    private void showInsuranceInfoDialog(View sender) {
        InfoDialogFragment.createInfoDialog(R.layout.info_insurance_dialog).show(this.getFragmentManager(), "info_dialog");
    }
    private void showRentalInfoDialog(View sender) {
        InfoDialogFragment.createInfoDialog(R.layout.info_rental_dialog).show(this.getFragmentManager(), "info_dialog");
    }

    /**
     * The pickup and return buttons share the picker types. Each picker decides which instant to
     * change by comparing its stored sender with the pickup button.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (sender == mPickupDateButton) {
                showDatePicker(sender);
            }
            else if (sender == mPickupTimeButton) {
                showTimePicker(sender);
            }
            else if (sender == mUntilDateButton) {
                showDatePicker(sender);
            }
            else if (sender == mUntilTimeButton) {
                showTimePicker(sender);
            }
            else if (sender == mInfoInsuranceButton) {
                showInsuranceInfoDialog(sender);
            }
            else if (sender == mInfoRentalButton) {
                showRentalInfoDialog(sender);
            }
            else if (sender == mRequestButton) {
                requestButtonDidPress();
            }
        }
    };

    private void showDatePicker(View sender) {
        DialogFragment newFragment = new DatePickerFragment(sender);
        newFragment.show(this.getFragmentManager(), "datePicker");
    }
    private void showTimePicker(View sender) {
        DialogFragment newFragment = new TimePickerFragment(sender);
        newFragment.show(this.getFragmentManager(), "timePicker");
    }


    /**
     * Any sender other than the pickup time button is treated as the return time, so this picker
     * edits mUntilDate in that case.
     */
    class TimePickerFragment extends DialogFragment implements CustomTimePickerDialog.OnTimeSetListener {
        Calendar mCalendar = Calendar.getInstance();
        View mSender;

        public TimePickerFragment(View sender) {
            super();
            this.mSender = sender;
            if (this.mSender == mPickupTimeButton) {
                this.mCalendar.setTime(mPickDate);
            }
            else {
                this.mCalendar.setTime(mUntilDate);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the currently selected time
            int hour = this.mCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = this.mCalendar.get(Calendar.MINUTE);

            // Create a new instance of HackedTimePickerDialog with the minute rounded and return it
            HackedTimePickerDialog timePickerDialog = new HackedTimePickerDialog(getActivity(), this, hour, HackedTimePickerDialog.getRoundedMinute(minute), false);
            return timePickerDialog;
        }

        /**
         * Only hour and minute change, so the date part of the copied instant is kept. Prices are
         * zeroed so updatePrices shows placeholders until the new quote arrives.
         */
        public void onTimeSet(CustomTimePicker view, int hourOfDay, int minute) {
            Log.i("carshare", String.format("setting time to %d %d", hourOfDay, minute));
            this.mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            this.mCalendar.set(Calendar.MINUTE, minute);
            if (this.mSender == mPickupTimeButton) {
                mPickDate = this.mCalendar.getTime();
            }
            else {
                mUntilDate = this.mCalendar.getTime();
            }

            mInsuranceFee = 0;
            mRentalPrice = 0;

            updateButtons();
            updatePrices();
            getPriceFromServer();
        }
    }

    class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        Calendar mCalendar = Calendar.getInstance();
        View mSender;

        public DatePickerFragment(View sender) {
            super();
            this.mSender = sender;
            if (this.mSender == mPickupDateButton) {
                this.mCalendar.setTime(mPickDate);
            }
            else {
                this.mCalendar.setTime(mUntilDate);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the currently selected date
            int year = this.mCalendar.get(Calendar.YEAR);
            int month = this.mCalendar.get(Calendar.MONTH);
            int day = this.mCalendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only the date changes and the chosen time is kept. The month is zero-based as
         * DatePickerDialog supplies it, so 0 means January. Prices are zeroed for the same reason
         * as in onTimeSet.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Log.i("carshare", String.format("setting date to %d %d %d", year, month, day));
            this.mCalendar.set(Calendar.YEAR, year);
            this.mCalendar.set(Calendar.MONTH, month);
            this.mCalendar.set(Calendar.DAY_OF_MONTH, day);

            if (this.mSender == mPickupDateButton) {
                mPickDate = this.mCalendar.getTime();
            }
            else {
                mUntilDate = this.mCalendar.getTime();
            }

            mInsuranceFee = 0;
            mRentalPrice = 0;

            updateButtons();
            updatePrices();
            getPriceFromServer();
        }
    }

    /**
     * An existing booking always counts as valid, so its past times never show as errors.
     * Otherwise pickup must be strictly later than the current clock, read again on each call.
     */
    boolean isValidPickupDate() {
        return this.mBooking != null || this.mPickDate.getTime() > new Date().getTime();
    }

    /**
     * Return must be strictly after pickup, so equal times fail.
     */
    boolean isValidUntilDate() {
        return this.mBooking != null || this.mUntilDate.getTime() > this.mPickDate.getTime();
    }

    /**
     * Locks and dims the four time buttons once a booking exists, labels dates relative to today
     * and colours invalid times red. It then sets the request button: payment mode with the cancel
     * link visible for a booking, an enabled request when both times are valid, and a disabled,
     * dimmed request otherwise.
     */
    public void updateButtons() {
        final int errorTextColor = Color.RED;
        final int normalTextColor = Color.BLACK;

        boolean editable = this.mBooking == null;
        this.mPickupDateButton.setEnabled(editable);
        this.mPickupDateButton.setAlpha(editable? 1.0f : 0.4f);
        this.mUntilDateButton.setEnabled(editable);
        this.mUntilDateButton.setAlpha(editable? 1.0f : 0.4f);
        this.mPickupTimeButton.setEnabled(editable);
        this.mPickupTimeButton.setAlpha(editable? 1.0f : 0.4f);
        this.mUntilTimeButton.setEnabled(editable);
        this.mUntilTimeButton.setAlpha(editable? 1.0f : 0.4f);

        // DateUtil.isSameDay with 0 and 1 selects the Today and Tomorrow labels; later dates fall
        // back to a two-digit day, month and year.
        if (DateUtil.isSameDay(this.mPickDate, 0)) {
            this.mPickupDateButton.setText("Today");
        }
        else if (DateUtil.isSameDay(this.mPickDate, 1)) {
            this.mPickupDateButton.setText("Tomorrow");
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
            this.mPickupDateButton.setText(sdf.format(this.mPickDate));
        }
        this.mPickupDateButton.setTextColor(this.isValidPickupDate() ? normalTextColor : errorTextColor);

        if (DateUtil.isSameDay(this.mUntilDate, 0)) {
            this.mUntilDateButton.setText("Until Today");
        }
        else if (DateUtil.isSameDay(this.mUntilDate, 1)) {
            this.mUntilDateButton.setText("Until Tomorrow");
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
            this.mUntilDateButton.setText(sdf.format(this.mUntilDate));
        }
        this.mUntilDateButton.setTextColor(this.isValidUntilDate() ? normalTextColor : errorTextColor);

        // Time labels follow the device's 12- or 24-hour setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        this.mPickupTimeButton.setText("at " + timeFormat.format(this.mPickDate));
        this.mUntilTimeButton.setText("at " + timeFormat.format(this.mUntilDate));

        this.mPickupTimeButton.setTextColor(this.isValidPickupDate() ? normalTextColor : errorTextColor);
        this.mUntilTimeButton.setTextColor(this.isValidUntilDate() ? normalTextColor : errorTextColor);


        if (this.mBooking != null) {
            this.mRequestButton.setText("Continue with Payment");
            this.mRequestButton.setEnabled(true);
            this.mRequestButton.setAlpha(1.0f);
            this.mCancelButton.setVisibility(View.VISIBLE);
        }
        else if (this.isValidPickupDate() && this.isValidUntilDate()) {
            this.mRequestButton.setText("Request this car");
            this.mRequestButton.setEnabled(true);
            this.mRequestButton.setAlpha(1.0f);
            this.mCancelButton.setVisibility(View.GONE);
        }
        else {
            this.mRequestButton.setText("Request this car");
            this.mRequestButton.setEnabled(false);
            this.mRequestButton.setAlpha(0.7f);
            this.mCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requests insurance first and asks for the rental price only after that succeeds, so
     * updatePrices runs once both values are set. Invalid times skip the network and just redraw
     * the Incorrect Period state. A failed insurance call hides the loading indicator and alerts;
     * a failed rental call only alerts.
     */
    public void getPriceFromServer() {
        if (this.isValidPickupDate() && this.isValidUntilDate()) {
            this.mCar.getInsuranceFee(mPickDate, mUntilDate).onEnd(
                    new CarShareAPI.CarShareAPICallback() {
                        @Override
                        public void done(CarShareAPI.Response response) {
                            if (response.isSuccess()) {
                                // Stored even if the fragment has been detached; updatePrices
                                // checks isAdded itself before touching views.
                                mInsuranceFee = (Double) response.getParsedObject();
                                mCar.getRentalPrice(mPickDate, mUntilDate).onEnd(
                                        new CarShareAPI.CarShareAPICallback() {
                                            @Override
                                            public void done(CarShareAPI.Response response) {
                                                if (response.isSuccess()) {
                                                    mRentalPrice = (Double) response.getParsedObject();
                                                    updatePrices();
                                                } else if (isAdded()) {
                                                    AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_LOAD_FAILED, response);
                                                }
                                            }
                                        }).commit();
                            }
                            else if (isAdded()) {
                                getMainActivity().hideLoading();
                                AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_LOAD_FAILED, response);
                            }
                        }
                    }).commit();
        }
        else {
            this.updatePrices();
        }
    }

    /**
     * Reloads the booking by id. A parsed booking replaces the dates and prices through setBooking
     * before the redraw; a missing one raises a load-failed alert.
     */
    public void getBookingFromServer(String id) {
        Booking.getRenterBookingWithBookingId(id).onEnd(
            new CarShareAPI.CarShareAPICallback() {
                @Override
                public void done(CarShareAPI.Response response) {
                    Booking b = (Booking) response.getParsedObject();
                    if (isAdded()) {
                        if (b != null) {
                            setBooking(b);
                            updateButtons();
                            updatePrices();
                        } else {
                            AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_LOAD_FAILED, response);
                        }
                    }
                }
            }).commit();
    }

    /**
     * Has three states. Invalid times show Incorrect Period, and valid times with both prices at 0
     * show placeholders. Otherwise the total and both parts are each rounded to whole dollars, so
     * insurance 120.6 and rental 399.5 show a total of 520 with $121 and $400.
     */
    public void updatePrices() {
        if (isAdded()) {
            if (this.isValidPickupDate() && this.isValidUntilDate()) {
                if (this.mInsuranceFee + this.mRentalPrice > 0) {
                    String prompt = String.format("Duration: %s", Booking.getHourString(this.mPickDate, this.mUntilDate));
                    mDurationTextView.setText(prompt);
                    mDollarTextView.setText("$");
                    double totalCost = this.mInsuranceFee + this.mRentalPrice;
                    prompt = String.format("%.0f", totalCost);
                    mPriceTextView.setText(prompt);

                    prompt = String.format("$%.0f", this.mInsuranceFee);
                    mInsuranceFeeTextView.setText(prompt);
                    prompt = String.format("$%.0f", this.mRentalPrice);
                    mRentalPriceTextView.setText(prompt);
                } else {
                    mDurationTextView.setText("Duration: 0 hour");
                    mDollarTextView.setText("");
                    mPriceTextView.setText("...");

                    mInsuranceFeeTextView.setText("-");
                    mRentalPriceTextView.setText("-");
                }
            }
            else {
                // Duration and the breakdown fields keep their previous text in this branch.
                mDollarTextView.setText("Incorrect Period");
                mPriceTextView.setText("");
            }
        }
    }
    /**
     * View references bound in onCreateView. updateButtons and updatePrices depend on them, so the
     * first calls to those methods happen there, after the binding.
     */
    private ViewGroup mRequestLayout;
    private WebView mWebView;
    private TextView mDurationTextView;
    private TextView mDollarTextView;
    private TextView mPriceTextView;
    private Button mPickupDateButton;
    private Button mPickupTimeButton;
    private Button mUntilDateButton;
    private Button mUntilTimeButton;
    private TextView mInsuranceFeeTextView;
    private TextView mRentalPriceTextView;
    private ImageButton mInfoInsuranceButton;
    private ImageButton mInfoRentalButton;
    private Button mRequestButton;
    private Button mCancelButton;

    /**
     * Cancels the booking on the server. On success the local booking is marked cancelled even if
     * the fragment has been detached, but popping back and showing the confirmation happen only
     * while it is attached.
     */
    private void confirmCancelBooking() {
        getActivity().invalidateOptionsMenu();
        this.startLoading();
        mBooking.cancel().onEnd(
            new CarShareAPI.CarShareAPICallback() {
                @Override
                public void done(CarShareAPI.Response response) {
                    stopLoading();
                    if (response.isSuccess()) {
                        mBooking.setState(Booking.BookingStateCancelled);
                        if (isAdded()) {
                            getMainActivity().popback();
                            AlertDialogUtil.showAlertDialog(getActivity(), "Booking cancelled", (String) null);
                        }
                    } else if (isAdded()) {
                        AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }).commit();
    }
}
