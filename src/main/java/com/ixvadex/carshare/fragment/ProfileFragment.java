/*
 * Shows one user's profile: avatar, name, verification badges, bio, location, join date and, when
 * there is one, the user's car. onCreateView works out the user in one of three ways: it is passed
 * in, it is the logged-in user when the ids match, or it is fetched by id. After the user loads,
 * userDidLoad fetches the car. Every finished request calls configureView again, which redraws the
 * whole screen from mUser and mCar, so that method must only run once mRootView is inflated and
 * mUser is set. The phone, insurance and document badges become shortcuts into
 * VerificationFragment only on the logged-in user's own profile.
 */
package com.ixvadex.carshare.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareAPI.CarShareAPICallback;
import com.ixvadex.carshare.model.CarShareAPI.Response;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.User;
import com.ixvadex.carshare.util.AlertDialogUtil;
import com.ixvadex.carshare.util.DateUtil;
import com.ixvadex.carshare.util.ImageViewUtil;

public class ProfileFragment extends MainActivityFragment {

	private View mRootView;
	private User mUser;
	private Car mCar;
	private String mUserId;
	
	public ProfileFragment() {
	}
	
	/**
	 * Stores the id in the arguments bundle as well as in the field, because Android recreates
	 * fragments through the no-argument constructor, and the fields are then empty.
	 */
	public ProfileFragment(User user) {
		mUser = user;
		mUserId = mUser.getUserId();
		Bundle args = new Bundle();
		args.putString("userId", mUserId);
		this.setArguments(args);
	}
	
	/**
	 * Only the id is known here, so onCreateView must fetch the user before anything can be drawn.
	 */
	public ProfileFragment(String userId) {
		mUserId = userId;
		Bundle args = new Bundle();
		args.putString("userId", mUserId);
		this.setArguments(args);
	}
	
	/**
	 * The subtitle is set every time, but the title only once a user exists, so the fetch callback
	 * calls this again after the user arrives.
	 */
	public void updateActionBarTitle() {
		getActivity().getActionBar().setSubtitle("Profile");
		if (mUser != null) {
			getActivity().getActionBar().setTitle(mUser.getFullName());
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// After recreation the fields are empty, so the id is read back from the arguments that
    	// the constructors saved.
    	if (savedInstanceState != null) {
    		mUserId = getArguments().getString("userId");
    	}
    	// Reuse the logged-in user when showing their own profile.
    	final User loginUser = User.getLoginUser(); 
    	if (loginUser != null) {
    		if (loginUser.getUserId().equals(mUserId)) {
    			mUser = loginUser;
    		}
    	}
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	// Without this call, onCreateOptionsMenu is never invoked and the Logout item does not
    	// appear.
    	setHasOptionsMenu(true);
    	updateActionBarTitle();
		mRootView = inflater.inflate(R.layout.profile_fragment, container, false);

		// A known user is drawn at once from the data already held, then reloaded from the server;
		// the callback redraws with fresh data and goes on to load the car.
		if (mUser != null) {
			configureView();
			mUser.reloadUser(getMainActivity())
				.onEnd(new CarShareAPICallback() {
					@Override
					public void done(Response response) {
						configureView();
						userDidLoad();
					}
				}).commit();
		} else {
			// An unknown user shows the loading state; a response without a parsed user, failed or
			// not, shows an alert, unless the user has left this screen.
			startLoading();
			User.getUserWithId(mUserId).onEnd(new CarShareAPICallback() {
				@Override
				public void done(Response response) {
					stopLoading();
					// The response can arrive after the fragment has been detached, and then
					// neither the views nor the main activity may be touched.
					if (isAdded()) {
						User user = (User)response.getParsedObject();
						if (user != null) {
							mUser = user;
							updateActionBarTitle();
							configureView();
							
							userDidLoad();
						} else {
							AlertDialogUtil.showAlertDialog(getMainActivity(), AlertDialogUtil.ALERT_LOAD_FAILED, response);
						}
					}
				}
			}).commit();
		}
		
		return mRootView;
	}
    
    /**
     * Needs mUser to be set. It does nothing when the user has no car id, and a response that
     * fails to parse leaves mCar null, so the car section stays hidden.
     */
    public void userDidLoad() {
		// Load car for user.
		if (mUser.getCarId() != null) {
			Car.getCarWithId(mUser.getCarId()).onEnd(
					new CarShareAPICallback() {
						@Override
						public void done(Response response) {
							Car car = (Car)response.getParsedObject();
							if (car != null) {
								mCar = car;
								configureView();
							}
						}
					}).commit();
		}
    }
    
    public void configureView() {
    	// Compares the session's logged-in user with mUserId rather than with mUser, so the result
    	// holds even before the user object has loaded.
    	boolean isMe = CarShareSession.sharedSession().getLoginUser() != null
    			&& CarShareSession.sharedSession().getLoginUser().getUserId().equals(mUserId);
    	
    	// Load and set user image.
    	ImageView avatarImageView = (ImageView)mRootView.findViewById(R.id.avatarImageView);
    	ImageViewUtil.loadFacebookAvatar(avatarImageView, this.getActivity(), mUser.getFacebookId());
    	
    	// Populate information.
    	TextView nameTextView = (TextView)mRootView.findViewById(R.id.nameTextView);
    	nameTextView.setText(mUser.getFullName());
    	
    	ImageView imageView = (ImageView)mRootView.findViewById(R.id.verifyFacebookImageView);
    	TextView textView = (TextView)mRootView.findViewById(R.id.verifyFacebookTextView);
    	if (mUser.isFacebookVerified()) {
    		imageView.setImageResource(R.drawable.verify_facebook_active);
    		textView.setText("Facebook\nVerified");
    	} else {
    		imageView.setImageResource(R.drawable.verify_facebook);
    		textView.setText("Facebook\nNot Verified");
    	}
    
    	imageView = (ImageView)mRootView.findViewById(R.id.verifyPhoneImageView);
    	textView = (TextView)mRootView.findViewById(R.id.verifyPhoneTextView);
    	if (mUser.isPhoneVerified()) {
    		imageView.setImageResource(R.drawable.verify_phone_active);
    		textView.setText("Phone\nVerified");
    	} else {
    		imageView.setImageResource(R.drawable.verify_phone);
    		textView.setText("Phone\nNot Verified");
    		if (isMe) {
    			imageView.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        		    	getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.PhoneTab));
        			}
        		});
    		}
    	}
    	
    	imageView = (ImageView)mRootView.findViewById(R.id.verifyInsuranceImageView);
    	textView = (TextView)mRootView.findViewById(R.id.verifyInsuranceTextView);
    	if (mUser.isInsuranceVerified()) {
    		imageView.setImageResource(R.drawable.verify_insurance_active);
    		textView.setText("Insurance\nVerified");
    	} else {
    		imageView.setImageResource(R.drawable.verify_insurance);
    		textView.setText("Insurance\nNot Verified");
    		if (isMe) {
    			imageView.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
						getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.InsuranceTab));
        			}
        		});
    		}
    	}
    	
    	// Document state has three levels: approved shows "Verified", uploaded but not approved
    	// shows "Submitted" with the active icon, and anything else shows "Not Verified".
    	imageView = (ImageView)mRootView.findViewById(R.id.verifyDocumentImageView);
    	textView = (TextView)mRootView.findViewById(R.id.verifyDocumentTextView);
    	if (mUser.isApproved()) {
    		imageView.setImageResource(R.drawable.verify_id_active);
    		textView.setText("Documents\nVerified");
    	} else {
    		if (mUser.isDocumentUploaded()) {
    			imageView.setImageResource(R.drawable.verify_id_active);
        		textView.setText("Documents\nSubmitted");
    		} else {
    			imageView.setImageResource(R.drawable.verify_id);
        		textView.setText("Documents\nNot Verified");
    		}
    	}
    	// The tap target depends on the upload flag, not on approval. For example, on your own
    	// profile with nothing uploaded, tapping opens DocumentTab. Once a document is uploaded,
    	// no handler is attached here, even while the badge still reads "Submitted".
    	if (!mUser.isDocumentUploaded() && isMe) {
    		imageView.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
					getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.DocumentTab));
    			}
    		});
    	}
    	
    	// Location and other data.
    	
    	TextView aboutTextView = (TextView)mRootView.findViewById(R.id.carInfoTextView);
    	TextView locationTextView = (TextView)mRootView.findViewById(R.id.locationTextView);
    	TextView joinDateTextView = (TextView)mRootView.findViewById(R.id.joinDateTextView);
    	
    	// The values are bound first, so the placeholder below can overwrite an empty bio.
    	binder().bind(aboutTextView, mUser.getBio())
        .bind(locationTextView, mUser.getLocation());
    	
    	if (mUser.getBio() == null || mUser.getBio().length() == 0) {
    		aboutTextView.setText("No description yet.");
    	}
    	// Both branches set the visibility because configureView runs several times, and an
    	// earlier pass may have hidden the section.
    	if (mUser.getLocation() == null || mUser.getLocation().length() == 0) {
    		ViewGroup locationSection = (ViewGroup)mRootView.findViewById(R.id.locationSection);
    		locationSection.setVisibility(View.GONE);
    	} else {
    		mRootView.findViewById(R.id.locationSection).setVisibility(View.VISIBLE);
    	}
    	
    	// A null join date leaves whatever text the layout already holds.
    	if (mUser.getJoinedAt() != null) {
			String s = "Joined " + DateUtil.getRelativeTime(mUser.getJoinedAt());
			joinDateTextView.setText(s);
    	}
		
    	// Car info.
    	ViewGroup carSectionHeader = (ViewGroup)mRootView.findViewById(R.id.ownerCarSectionHeader);
    	ViewGroup carSectionContent = (ViewGroup)mRootView.findViewById(R.id.ownerCarSectionContent);
    	
    	// Stays hidden until userDidLoad has fetched a car. Showing it again on later passes
    	// relies on the explicit VISIBLE calls below.
    	if (mCar == null) {
    		carSectionHeader.setVisibility(View.GONE);
    		carSectionContent.setVisibility(View.GONE);
    	} else {
    		carSectionHeader.setVisibility(View.VISIBLE);
    		carSectionContent.setVisibility(View.VISIBLE);

    		TextView ownerCarTitleTextView = (TextView)mRootView.findViewById(R.id.ownerCarTitleTextView);
    		// A full name N produces the heading "N's Car".
    		ownerCarTitleTextView.setText(String.format("%s's Car", mUser.getFullName()));
    		
    		mCar.configureCarImageView(getActivity(), (ImageView)mRootView.findViewById(R.id.carImageView), Car.ImageSize.Thumbnail);
        	mCar.configureTitleTextView((TextView)mRootView.findViewById(R.id.carTitleTextView));
    		mCar.configureDailyAndHourlyRateTextView((TextView)mRootView.findViewById(R.id.priceTextView));
    				
			ImageView carImageView = (ImageView)mRootView.findViewById(R.id.carImageView);
			// The click handler reads mCar when the tap happens, so it opens whichever car the
			// latest load stored.
			carImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().showCarDetailsFragment(mCar);
				}
			});
    	}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Returning true marks the tap as handled, so it is not passed on to other menu handlers.
    	menu.add("Logout").setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
    		@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
    			getMainActivity().showLogoutUserAlert();
    			return true;
    		}
    	});
    }
}
