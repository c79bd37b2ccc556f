/*
 * Builds the campaign details form from its arguments: a header image decoded to screen width,
 * title and message fields, an action type that shows or hides the link and button fields, and an
 * optional logo. After the first layout pass, a one-shot listener sizes the header, places the
 * replace button, fades the form in and loads the account's stored logo through Picasso into a
 * LogoTarget. The replace button starts a camera, picker or InstagramActivity request chosen by
 * the theme argument. onActivityResult copies the current form into a Bundle and hands the new
 * image to CropActivity. A picked logo is scaled by LogoSizeDown, saved as a PNG by LogoTarget and
 * recorded per account through SnapApp.
 */
package com.meltetec.snap;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.mcapp.util.ResMagic;
import com.meltetec.snap.view.ObservableScrollView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DetailsFragment extends Fragment {

	/**
	 * Request code for picking a logo; the other codes used here are 0 for the camera, 1 for the
	 * gallery and 3 for instagram(), and onActivityResult skips the form snapshot only for this
	 * one.
	 */
	private static final int PICK_LOGO = 4;

	/**
	 * URI of the main image; onCreateView opens it through the content resolver up to three times,
	 * once per decode attempt.
	 */
	private Uri image;
	private Switch logoSwitch;

	private TextView logoPickerText;

	private ViewGroup rootView;
	private ViewGroup logoPicker;
	/**
	 * Key for every SnapApp logo read and write; it is "" when the argument is missing.
	 */
	private String account;

	/**
	 * Each key put here is read back in onCreate, onCreateView or the replace button listener.
	 * Strings may be null, and the literal "null" is also treated as absent, so onActivityResult
	 * can pass hidden fields as null.
	 */
	public static DetailsFragment newInstance(String account, Uri image, String title, String message, String imageLink,
			String buttonTitle, int theme, Uri logo) {

		final DetailsFragment fragment = new DetailsFragment();
		Bundle bundle = new Bundle();

		bundle.putString("account", account);
		bundle.putParcelable("image", image);
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putString("image_link", imageLink);
		bundle.putString("button_title", buttonTitle);
		bundle.putParcelable("logo", logo);
		bundle.putInt("theme", theme);

		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Private preferences file holding one boolean, "shown_or_not", which keeps the tooltip tour
	 * from running after its first bubble has been shown.
	 */
	private SharedPreferences detailsBubblesShown;
	private ImageView logoPreview;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		image = getArguments().getParcelable("image");
		detailsBubblesShown = getActivity().getSharedPreferences("details_bubbles_shown", Context.MODE_PRIVATE);
		account = getArguments().getString("account", "");
		// Restoring the camera file URI lets a camera result that arrives after recreation still
		// find its file; without it, case 0 sees null and finishes the activity.
		if (savedInstanceState != null) cameraPhotoUri = savedInstanceState.getParcelable("camera_photo");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_details, container, false);
		// The root starts fully transparent and is faded in by the layout listener, so the user
		// never sees the header before its paddings are set.
		rootView.setAlpha(0);

		final ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
		final Button replaceButton = (Button) rootView.findViewById(R.id.main_image_replace_button);

		logoSwitch = (Switch) rootView.findViewById(R.id.logo_switch);
		logoAnimationContainer = (ViewGroup) rootView.findViewById(R.id.logo_animation_bottom_container);
		logoPicker = (ViewGroup) rootView.findViewById(R.id.logo_picker);
		logoPreview = (ImageView) rootView.findViewById(R.id.logo_picker_preview);
		logoPickerText = (TextView) rootView.findViewById(R.id.logo_picker_text);

		// Any change in the four text fields rebuilds the options menu. The isAdded check avoids
		// calling getActivity() after the fragment is detached.
		final TextWatcher invalidator = new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
				// Fires on every character typed, not once per edit.
				if (isAdded()) getActivity().invalidateOptionsMenu();
			}

			@Override
			public void afterTextChanged(final Editable editable) {}
		};

		titleForCampaignEditText = (EditText) rootView.findViewById(R.id.title_for_campaign);
		titleForCampaignEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Returning false leaves the normal touch handling in place.
				return false;
			}
		});
		message = (EditText) rootView.findViewById(R.id.message);

		actionTypeButton = rootView.findViewById(R.id.fragment_details_action_type_button);
		actionTypeLabel = (TextView) rootView.findViewById(R.id.fragment_details_action_type_label);
		imageLink = (EditText) rootView.findViewById(R.id.fragment_details_action_url);
		buttonTextEditText = (EditText) rootView.findViewById(R.id.fragment_details_button_text);

		// The tour runs only while the preference flag is still false.
		if (!getDetailsBubblesShown()) {
			displayTooltips();
		}

		boolean logoEnabled;

		// Each later check overrides the action type from earlier ones. Link "x" with no title or
		// message gives IMAGE_ONLY. Adding button "Go" gives IMAGE_AND_BUTTON. A title "Hi" with
		// no link gives NONE.
		final String link = getArguments().getString("image_link");
		if (!TextUtils.isEmpty(link) && !link.equals("null")) {
			imageLink.setText(link);
			mActionType = ActionType.IMAGE_ONLY;
		}
		else {
			mActionType = ActionType.NONE;
		}

		final String title = getArguments().getString("title");
		if (!TextUtils.isEmpty(title) && !title.equals("null")) {
			titleForCampaignEditText.setText(title);
		}
		final String messageText = getArguments().getString("message");
		if (!TextUtils.isEmpty(messageText) && !messageText.equals("null")) {
			message.setText(messageText);
		}
		// An empty title and message force IMAGE_ONLY even when no link was given.
		if (titleForCampaignEditText.getText().toString().equals("") && message.getText().toString().equals("")) {
			mActionType = ActionType.IMAGE_ONLY;
		}
		final String buttonTitle = getArguments().getString("button_title");
		if (!TextUtils.isEmpty(buttonTitle) && !buttonTitle.equals("null")) {
			buttonTextEditText.setText(buttonTitle);
			// A button title wins over the earlier checks, whether or not a link exists.
			mActionType = ActionType.IMAGE_AND_BUTTON;
		}

		// Saved state overrides the type derived from the arguments. The logo counts as enabled
		// only if a non-null URI was saved, which onSaveInstanceState writes only while the switch
		// is checked.
		if (savedInstanceState != null) {
			mActionType = (ActionType) savedInstanceState.getSerializable("action_type");
			logoEnabled = savedInstanceState.getParcelable("logo") != null;
		}
		else {
			logoEnabled = getArguments().getParcelable("logo") != null;
		}

		// The account's stored logo is loaded whatever the switch state; getLogo and the saved
		// state expose it only while the switch is checked.
		logoUri = SnapApp.getLogo(account);

		titleForCampaignEditText.addTextChangedListener(invalidator);
		message.addTextChangedListener(invalidator);
		imageLink.addTextChangedListener(invalidator);
		buttonTextEditText.addTextChangedListener(invalidator);

		message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, final int i, final KeyEvent keyEvent) {
				// Returning false lets the default editor action run.
				return false;
			}
		});

		replaceButton.setOnClickListener(mReplaceButtonClickListener);
		actionTypeButton.setOnClickListener(mActionTypeButtonClickListener);

		actionTypeLabel.setText(getResources().getString(mActionType.getStringResId()));

		// This mapping matches the one applied by the action type dialog.
		switch (mActionType) {
			case NONE:
				imageLink.setVisibility(View.GONE);
				buttonTextEditText.setVisibility(View.GONE);
				break;
			case IMAGE_ONLY:
				imageLink.setVisibility(View.VISIBLE);
				buttonTextEditText.setVisibility(View.GONE);
				break;
			case IMAGE_AND_BUTTON:
				imageLink.setVisibility(View.VISIBLE);
				buttonTextEditText.setVisibility(View.VISIBLE);
				break;
		}


		int imageWidthAvailable;
		{
			// The display width in pixels is both the decode target width and the basis for
			// scaling the header height.
			final Display display = getActivity().getWindowManager().getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);
			imageWidthAvailable = size.x;
		}
		Bitmap bitmap = null;
		// If the first decode throws an IOException, the fallback reads one stream to compute a
		// sample size and then decodes a freshly opened stream. Each stream is consumed by its
		// read. If both attempts fail, bitmap stays null.
		try {
			bitmap = BitmapMagic.decodeStream(getActivity().getContentResolver().openInputStream(image), imageWidthAvailable);
			imageView.setImageBitmap(bitmap);
		}
		catch (IOException e) {
			Logger.w("Decoding input streams sucks on older devices, trying again...");
			try {
				final int inSampleSize = BitmapMagic.getInSampleSize(
						getActivity().getContentResolver().openInputStream(image), imageWidthAvailable);
				bitmap = BitmapMagic.decodeStreamWithSampleSize(
						getActivity().getContentResolver().openInputStream(image), inSampleSize);
				imageView.setImageBitmap(bitmap);
			}
			catch (IOException e1) {
				Logger.e("Couldn't create bitmap", e1);
			}
		}
		// With no decoded bitmap the header has no height, and the form still fades in and
		// takes the logo switch.
		{
			// The bitmap is scaled to fill the screen width. On a 1080 px screen, a 540×400 bitmap
			// gives aspect 2.0 and bitmapHeight 800.
			float aspect = bitmap == null ? 0 : (float) imageWidthAvailable / (float) bitmap.getWidth();
			final int bitmapHeight = bitmap == null ? 0 : (int) (bitmap.getHeight() * aspect);
			final boolean refLogoEnabled = logoEnabled;

			rootView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first, so this setup runs once. View
							// heights it relies on are only known after layout.
							rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							logoSwitch.setSwitchPadding(
									logoSwitch.getCompoundPaddingLeft() - logoSwitch.getPaddingLeft());

							ViewGroup bottomContainer = (ViewGroup) rootView.findViewById(R.id.logo_animation_bottom_container);
							ViewGroup topContainer = (ViewGroup) rootView.findViewById(R.id.logo_animation_top_container);
							// The top padding pushes the bottom container below the top container.
							// setLogoState then slides this container by the logo picker's height.
							bottomContainer.setPadding(0, topContainer.getHeight(), 0, 0);
							bottomContainer.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The fade starts 100 ms after the paddings are set, over 700
									// ms.
									ObjectAnimator.ofFloat(rootView, "alpha", 0, 1).setDuration(700).start();
								}
							}, 100);

							// The target is kept in a field; see that field's comment. NO_CACHE
							// skips Picasso's memory cache, so the preview shows what is currently
							// on disk.
							Picasso.with(getActivity())
									.load(logoUri)
									.memoryPolicy(MemoryPolicy.NO_CACHE)
									.into(logoTarget = new LogoTarget());

							// The checked-change listener is registered before this callback runs.
							// If setChecked changes the state, it also calls setLogoState with
							// animation. The direct call covers the case where the state does not
							// change.
							logoSwitch.setChecked(refLogoEnabled);
							setLogoState(refLogoEnabled, false);

							View details = rootView.findViewById(R.id.details);
							details.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View view) {
									// Tapping anywhere in the details area focuses the message
									// field and forces the soft keyboard.
									message.requestFocus();
									((InputMethodManager) getActivity()
											.getSystemService(Context.INPUT_METHOD_SERVICE))
											.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							});

							final TypedValue tv = new TypedValue();
							// The theme's action bar size is resolved to pixels so the header can
							// leave room for it.
							getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
							final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
									getResources().getDisplayMetrics());

							// The header is the scaled bitmap height, capped at two thirds of the
							// root minus the action bar. With a 1800 px root and a 168 px bar, the
							// cap is 1032, so an 800 px bitmap gives 800. With no bitmap, it is 0.
							final int height = Math.min(bitmapHeight, (rootView.getHeight() * 2 / 3) - actionBarHeight);

							// Bottom padding makes the details area at least as tall as the
							// header. Details 500 px tall under an 800 px header get 300 px.
							details.setPadding(0, 0, 0, Math.max(0, height - details.getHeight()));
							scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll_view);
							// Top padding on the scroll view leaves the header visible behind the
							// form.
							scrollView.setPadding(0, height, 0, 0);

							final int numPx = (int) ResMagic.dpToPx(16);
							// The button sits 16 dp to the left and 16 dp above the header's
							// bottom edge.
							final int replaceButtonInitialTranslationY = height - replaceButton.getHeight() - numPx;
							replaceButton.setTranslationX(-numPx);
							replaceButton.setTranslationY(replaceButtonInitialTranslationY);
							scrollView.setOnScrollListener(new ObservableScrollView.ScrollViewListener() {
								@Override
								public void onScrollChanged(final ObservableScrollView scrollView,
								                            final int x, final int y, final int oldx, final int oldy) {
									// The image moves at half the scroll speed, while the button
									// moves with the content. At y = 101 the image shifts −50
									// (integer division) and the button shifts up 101.
									imageView.setTranslationY(-y / 2);
									replaceButton.setTranslationY(replaceButtonInitialTranslationY - y);
								}
							});
						}
					});

			logoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// Changes the user makes are animated. The initial state set by the layout
					// callback is applied without animation.
					setLogoState(isChecked, true);
				}
			});
		}
		return rootView;
	}

	private ViewGroup logoAnimationContainer;
	/** Picasso holds its targets weakly, so the stored logo's target is kept here until it loads. */
	private LogoTarget logoTarget;

	/**
	 * Slides the bottom container so the logo picker shows at 0, or hides above at −(height + 1).
	 * A 120 px picker hides at −121. The picker opens the logo picker with PICK_LOGO only while
	 * enabled. Views are looked up again on every call, and the picker height is valid only after
	 * layout.
	 */
	private void setLogoState(boolean enabled, boolean animate) {
		logoAnimationContainer =
				(ViewGroup ) rootView.findViewById(R.id.logo_animation_bottom_container);
		logoPicker = (ViewGroup) rootView.findViewById(R.id.logo_picker);
		final int height = logoPicker.getHeight() + 1;

		final int fromYDelta;
		final int toYDelta;

		if (enabled) {
			fromYDelta = -height;
			toYDelta = 0;

			logoPicker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					imageFromGallery(PICK_LOGO);
				}
			});
		}
		else {
			fromYDelta = 0;
			toYDelta = -height;

			logoPicker.setOnClickListener(null);
		}

		if (animate) {
			// The animation always starts from the fixed from-value, not from the current
			// translation, so a quick second toggle jumps before it moves.
			ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(logoAnimationContainer, "translationY",
					fromYDelta, toYDelta);
			logoAnimator.setDuration(300);
			logoAnimator.start();
		}
		else {
			logoAnimationContainer.setTranslationY(toYDelta);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes a null logo when the switch is off, which onCreateView reads back as disabled.
		outState.putParcelable("logo", logoSwitch.isChecked() ? logoUri : null);
		outState.putSerializable("action_type", mActionType);
		outState.putParcelable("camera_photo", cameraPhotoUri);
	}

	private ActionType mActionType;
	private View actionTypeButton;
	private TextView actionTypeLabel;
	private EditText imageLink;
	private EditText buttonTextEditText;
	private ObservableScrollView scrollView;
	private EditText titleForCampaignEditText;
	private EditText message;

	/**
	 * Shows the action types in enum order with the current one selected. The selection defaults
	 * to index 1 when no type is set. Matching is done by string resource id.
	 */
	private View.OnClickListener mActionTypeButtonClickListener = new View
			.OnClickListener() {
		@Override
		public void onClick(final View v) {

			final ActionType[] actionTypes = ActionType.values();
			final CharSequence[] actionTypeCharArray = new CharSequence[actionTypes.length];

			int index = 1;
			for (int i = 0; i < actionTypes.length; i++) {
				actionTypeCharArray[i] = getResources().getString(actionTypes[i].getStringResId());
				if (mActionType != null && mActionType.getStringResId() == actionTypes[i].getStringResId()) {
					index = i;
				}
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.action_type));

			builder.setSingleChoiceItems(actionTypeCharArray, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {

					// The item positions 0, 1 and 2 assume the enum declaration order
					// IMAGE_AND_BUTTON, IMAGE_ONLY, NONE; reordering the enum would break this
					// mapping.
					switch (item) {
						case 0:
							mActionType = ActionType.IMAGE_AND_BUTTON;
							imageLink.setVisibility(View.VISIBLE);
							buttonTextEditText.setVisibility(View.VISIBLE);
							dialog.dismiss();
							break;
						case 1:
							mActionType = ActionType.IMAGE_ONLY;
							imageLink.setVisibility(View.VISIBLE);
							buttonTextEditText.setVisibility(View.GONE);
							dialog.dismiss();
							break;
						case 2:
							mActionType = ActionType.NONE;
							imageLink.setVisibility(View.GONE);
							buttonTextEditText.setVisibility(View.GONE);
							dialog.dismiss();
							break;
					}

					// Updates the label and rebuilds the menu after any pick, including a click on
					// the already selected item.
					actionTypeLabel.setText(getResources().getString(mActionType.getStringResId()));

					getActivity().invalidateOptionsMenu();
				}
			});
			builder.create().show();

		}
	};

	private View.OnClickListener mReplaceButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The theme argument decides the replacement source. Any theme other than these three
			// makes the button do nothing.
			int theme = getArguments().getInt("theme");
			switch (theme){
				case R.style.SnapTheme:
					takePhoto();
					break;
				case R.style.SnapTheme_Red:
					instagram();
					break;
				case R.style.SnapTheme_Yellow:
					imageFromGallery(1);
					break;
			}

		}
	};

	/**
	 * Declaration order drives the dialog's item positions. The value also goes into the saved
	 * state through Serializable.
	 */
	public enum ActionType {
		IMAGE_AND_BUTTON(R.string.image_and_button), IMAGE_ONLY(R.string.image_only), NONE(R.string.none);

		int mStringResId;

		ActionType(final int stringResId) {
			this.mStringResId = stringResId;
		}

		public int getStringResId() {
			return mStringResId;
		}
	}

	public ActionType getActionType() {
		return mActionType;
	}

	public String getImageLink() {
		return imageLink.getText().toString();
	}

	public String getTitleForCampaign() {
		return titleForCampaignEditText.getText().toString();
	}

	public String getMessage() {
		return message.getText().toString();
	}

	public String getButtonTitle() {
		return buttonTextEditText.getText().toString();
	}

	public boolean isMessageOk() {
		// True when the message is not empty, or when the type is IMAGE_AND_BUTTON with non-empty
		// button text. NONE or IMAGE_ONLY with an empty message gives false, whatever the button
		// text is.
		return (mActionType == ActionType.IMAGE_AND_BUTTON && !TextUtils.isEmpty(buttonTextEditText.getText().toString()))
				|| !TextUtils.isEmpty(message.getText().toString());
	}

	public boolean isLinkOk() {
		// Only IMAGE_AND_BUTTON with non-empty button text needs a link. Button text "Buy" with an
		// empty link gives false, and every other combination gives true.
		return mActionType != ActionType.IMAGE_AND_BUTTON
				|| TextUtils.isEmpty(buttonTextEditText.getText().toString())
				|| !TextUtils.isEmpty(imageLink.getText().toString());
	}

	/**
	 * Runs in one of two modes. By default it shows the stored logo, with dimensions from SnapApp.
	 * After shouldCache(), it saves the new bitmap and records the dimensions that LogoSizeDown
	 * passed in before delivery.
	 */
	private class LogoTarget implements Target {

		private boolean shouldCache = false;
		private int[] origDimens;

		void shouldCache() {
			shouldCache = true;
		}

		void origDimens(int[] origDimens) {
			this.origDimens = origDimens;
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			// Skips the update once the fragment is detached.
			if (getActivity() == null) return;
			int width;
			int height;

			if (shouldCache) {
				// A failed save goes through onBitmapFailed, which also clears the account's
				// stored logo.
				logoUri = saveBitmapToFile(bitmap);
				if (logoUri == null) {
					onBitmapFailed(null);
					return;
				}
				SnapApp.setLogo(account, logoUri);
				// In cache mode, origDimens holds the size from before scaling, not the size of
				// the bitmap shown.
				SnapApp.setLogoOrigDimens(account, origDimens[0], origDimens[1]);
				width = origDimens[0];
				height = origDimens[1];
			}
			else {
				int[] dimens = SnapApp.getLogoOrigDimens(account);
				width = dimens[0];
				height = dimens[1];
			}

			logoPreview.setImageBitmap(bitmap);
			String logoDimensFormat = getResources().getString(R.string.logo_dimens);
			String.format(logoDimensFormat, width, height); // result is not used
			logoPickerText.setText(R.string.replace);
		}

		@Override
		public void onBitmapFailed(final Drawable errorDrawable) {
			if (getActivity() == null) return;

			logoUri = null;
			SnapApp.clearLogo(account);
			Toast.makeText(getActivity(), "Unable to load image", Toast.LENGTH_SHORT).show();
			Drawable logoDrawable = getActivity().getResources().getDrawable(R.drawable.logo_placeholder);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				VectorDrawable vectorDrawable = (VectorDrawable) logoDrawable;
				logoPreview.setImageDrawable(vectorDrawable);
			} else {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) logoDrawable;
				logoPreview.setImageDrawable(bitmapDrawable);
			}
			logoPickerText.setText(R.string.choose_a_logo);
		}

		@Override
		public void onPrepareLoad(final Drawable placeHolderDrawable) {
		}

		/**
		 * Deletes this account's previous logo file, then writes the bitmap as a PNG into the
		 * app's private files directory. Any Throwable leaves uri null. openFileOutput writes into
		 * getFilesDir, so the File and the stream name the same path.
		 */
		private Uri saveBitmapToFile(final Bitmap bitmap) {

			FileOutputStream fos = null;
			Uri uri = null;

			try {
				// Delete this account's previously stored logo; other accounts keep theirs.
				for (File file : getActivity().getFilesDir().listFiles()) {
					if (file.exists() && Uri.fromFile(file).equals(SnapApp.getLogo(account))) file.delete();
				}

				// The timestamp prefix gives each save a new file name, which keeps it distinct
				// from the file just deleted.
				String fileName = System.currentTimeMillis() + "logo.png";
				File file = new File(getActivity().getFilesDir(), fileName);
				fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				uri = Uri.fromFile(file);
			}
			catch (Throwable e) {
				// saving failed, null is returned
			}
			finally {
				try {
					// Closing runs even after a failure, and close errors never change the
					// returned uri.
					if (fos != null) fos.close();
				}
				catch (Throwable e) {
					// ignored
				}
			}
			return uri;
		}
	}

	/**
	 * Scales a logo so it fits within 920×200 while keeping its aspect ratio, centered. It hands
	 * the original size to the target before scaling. A 1840×200 logo becomes 920×100, a 400×400
	 * logo becomes 200×200, and a 300×100 logo is returned unchanged.
	 */
	private static class LogoSizeDown implements Transformation {

		private int[] origDimens;
		private LogoTarget target;

		public LogoSizeDown(final LogoTarget target) {
			this.target = target;
		}

		@Override
		public Bitmap transform(final Bitmap source) {

			Bitmap scaledDown = source;
			Matrix m = new Matrix();

			origDimens = new int[2];
			origDimens[0] = source.getWidth();
			origDimens[1] = source.getHeight();
			target.origDimens(origDimens);
			if (origDimens[0] > 920 || origDimens[1] > 200) {
				m.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
						new RectF(0, 0, 920, 200), Matrix.ScaleToFit.CENTER);
				scaledDown = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
						source.getHeight(), m, true);
				// Picasso requires a transformation that returns a new bitmap to recycle the
				// source; when no new bitmap is created, the source is returned as is.
				if (scaledDown != source) source.recycle();
			}
			return scaledDown;
		}

		@Override
		public String key() {
			// A constant key, so every request using this transformation shares one transformation
			// key.
			return "scaleDownLogo";
		}
	}

	/**
	 * The account's stored logo, replaced after a successful save and set to null on a load
	 * failure.
	 */
	private Uri logoUri;
	/**
	 * Set in takePhoto before the camera starts, and kept across recreation through the saved
	 * state.
	 */
	private Uri cameraPhotoUri;

	/**
	 * Reads the switch and action type, so it can only be called after onCreateView has run.
	 */
	public void log() {

		FiBa.log(getActivity(), "Logo Enabled", "Enabled", logoSwitch.isChecked());

		FiBa.log(getActivity(), "Link Selected", "Link Type", mActionType.toString());

	}

	private void setDetailsBubblesShown(final boolean b) {
		detailsBubblesShown.edit().putBoolean("shown_or_not", b).apply();
	}

	private boolean getDetailsBubblesShown() {
		return detailsBubblesShown.getBoolean("shown_or_not", false);
	}

	private void displayTooltips() {
		// The first bubble appears 300 ms after the call, on the title field. The flag is set as
		// soon as it shows, so an interrupted tour never repeats. Each dismissal moves on, from
		// title to message to the action type button, and the tour ends there.
		final TooltipView tooltipView = new TooltipView(getActivity());
		titleForCampaignEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				tooltipView.scrollThenShow(scrollView, titleForCampaignEditText,
						R.id.activity_details_main_container, R.string.campaign_bubble_message1);
				setDetailsBubblesShown(true);
			}
		}, 300);
		tooltipView.setOnDismissListener(new TooltipView.OnDismissListener() {
			@Override
			public void onDismiss(final View targetView) {
				if (targetView.equals(titleForCampaignEditText)) {
					tooltipView.scrollThenShow(scrollView, message,
							R.id.activity_details_main_container, R.string.campaign_bubble_message2);
				}
				else if (targetView.equals(message)) {
					tooltipView.scrollThenShow(scrollView, actionTypeButton,
							R.id.activity_details_main_container, R.string.campaign_bubble_message3);
				}
			}
		});
	}

	/**
	 * Ensures the photo directory exists and reserves a timestamped PNG path there. That URI is
	 * stored before launch so request code 0 can find the file the camera writes through
	 * EXTRA_OUTPUT.
	 */
	private void takePhoto() {

		String filename = System.currentTimeMillis() + ".png";
		String root = SnapApp.getSnapPhotoDirectory();
		File dir = new File(root);

		if (!dir.exists()) dir.mkdirs();

		File file = new File(dir, filename);
		cameraPhotoUri = Uri.fromFile(file);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(intent, 0);
	}

	/**
	 * Below KitKat, a dialog offers item 0 for the system content picker and item 1 for
	 * GalleryPickerActivity. Newer versions use ACTION_OPEN_DOCUMENT. The request code is passed
	 * through: 1 for the main image, PICK_LOGO for the logo.
	 */
	public void imageFromGallery(final int requestCode) {

		SnapApp.refreshGalleryAsync(getActivity(), SnapApp.getCurrentAccount());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.choose_logo_message));
			builder.setItems(R.array.photo_storage_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					Intent intent;
					switch (item) {
						case 1:
							intent = GalleryPickerActivity.newIntent(getActivity());
							intent.putExtra("account", SnapApp.getCurrentAccount());
							startActivityForResult(intent, requestCode);
							dialog.dismiss();
							break;
						case 0:
							intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, requestCode);
							dialog.dismiss();
							break;
					}
				}
			});
			builder.create().show();
		}
		else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, requestCode);
		}
	}

	public void instagram() {
		// Request code 3. Its result supplies "instagram_url" and "instagram_caption".
		Intent i = new Intent(getActivity(), InstagramActivity.class);
		i.putExtra("account", SnapApp.getCurrentAccount());
		startActivityForResult(i, 3);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For every non-logo request, the form is copied using the keys newInstance reads. Hidden
		// link or button fields are written as null, so the next form treats them as absent. The
		// logo is included only if the switch is checked.
		final Bundle bundle = new Bundle();
		if (requestCode != PICK_LOGO) {
			bundle.putString("image_link", imageLink.getVisibility() == View.VISIBLE ?
					imageLink.getText().toString() : null);
			bundle.putString("title", titleForCampaignEditText.getText().toString());
			bundle.putString("message", message.getText().toString());
			bundle.putString("button_title", buttonTextEditText.getVisibility() == View.VISIBLE ?
					buttonTextEditText.getText().toString() : null);
			bundle.putParcelable("logo", logoSwitch.isChecked() ? logoUri : null);
		}

		switch (requestCode) {
			case 0: // CAMERA

				// The result code is not checked here. Cropping starts only if the reserved file
				// exists.
				if (cameraPhotoUri == null) {
					Toast.makeText(getActivity(), "There was a problem setting up your campaign.",
							Toast.LENGTH_SHORT).show();
					getActivity().finish();
					return;
				}

				File photoFile = new File(cameraPhotoUri.getPath());
				if (photoFile.exists()) {
					MediaScannerConnection.scanFile(getActivity(),
							new String[]{photoFile.getAbsolutePath()}, null, null);
					((SnapActivity) getActivity()).startActivity(CropActivity.newIntent(getActivity(),
							cameraPhotoUri, "", bundle));
				}

				break;
			case 1: // GALLERY
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Below KitKat, the crop is started from a new thread behind a progress
					// dialog. URIs from the com.android.gallery3d provider are rewritten to the
					// com.google.android.gallery3d authority first.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Please wait");
						Thread startCropThread = new Thread() {
							public void run() {
								Uri selectedImage = data.getData();
								if (selectedImage.toString()
												.startsWith("content://com.android.gallery3d.provider")) {
									selectedImage = Uri.parse(selectedImage.toString()
											.replace("com.android.gallery3d", "com.google.android.gallery3d"));
								}
								((SnapActivity) getActivity()).startActivity(CropActivity.newIntent(getActivity(),
										selectedImage, "", bundle));
								dialog.dismiss();
							}
						};
						startCropThread.start();
					}
					else {
						Uri selectedImage = data.getData();
						((SnapActivity) getActivity()).startActivity(
								CropActivity.newIntent(getActivity(), selectedImage, "", bundle));
					}
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					// This is the only source that passes a caption to CropActivity; the others
					// pass "".
					final Uri uri = data.getParcelableExtra("instagram_url");
					final String caption = data.getStringExtra("instagram_caption");
					((SnapActivity) getActivity()).startActivity(CropActivity.newIntent(getActivity(),
							uri, caption, bundle));
				}
				break;
			case PICK_LOGO:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The cache-mode target saves and records the picked logo once LogoSizeDown
					// has scaled it and reported the original size.
					logoPickerText.setText(R.string.logo_loading);

					final LogoTarget target = new LogoTarget();
					target.shouldCache();
					final LogoSizeDown transformation = new LogoSizeDown(target);
					Picasso.with(getActivity())
							.load(data.getData())
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.transform(transformation)
							.into(target);
				}
				break;
		}
	}

	public Uri getLogo() {
		// Returns null while the switch is off, even when a stored logo exists.
		return logoSwitch.isChecked() ? logoUri : null;
	}
}
