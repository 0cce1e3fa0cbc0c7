package com.privodex.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privodex.model.Session;
import com.privodex.model.User;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetUserExtraInfoResult;
import com.privodex.services.usermanager.GetUserExtraInfoTask;
import com.privodex.services.usermanager.RegisterUpdateUserResult;
import com.privodex.services.usermanager.RegisterUpdateUserTask;
import com.privodex.services.usermanager.UploadUserPhotoResult;
import com.privodex.services.usermanager.UploadUserPhotoTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.InternalStorageContentProvider;
import com.privodex.utils.Pair;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.R;
import unnamed.GtmEventTracker;

/**
 * Implements Animation.AnimationListener so that, below API 11, the end of each view animation
 * reaches onAnimationEnd, which runs the second half of each panel swap.
 */
public class UserAccountActivity extends BaseActivity implements Animation.AnimationListener
{
    // ====================================================================================================================
    // region Members
    // ====================================================================================================================
	
	private GetUserExtraInfoTask extraInfoTask;
	/**
	 * Each task reference is replaced by a new task on every request, and the latest one is kept
	 * so onDestroy can dismiss its dialog and cancel it.
	 */
	private RegisterUpdateUserTask updateUserTask;
	private UploadUserPhotoTask uploadPhotoTask;
	/**
	 * Shown after a crop while the avatar uploads; both upload callbacks dismiss it and set it
	 * back to null, so the next upload starts with no dialog left over.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Used only below API 11; the same enter and exit animations run on either panel, and
	 * animatingIn tells onAnimationEnd which half of a swap has just ended.
	 */
	private Animation formEnterAnimation;
	private Animation formExitAnimation;
	/**
	 * Flips at each end of formExitAnimation, so it alternates between opening and closing the
	 * form; it starts true because the first swap opens the form.
	 */
	private boolean animatingIn = true;
	/**
	 * Returned to the caller as my_account_action; it stays empty unless the addresses screen
	 * answers RESULT_OK, which sets it to MyAddresses.
	 */
	private String returnAction = "";
	
	/**
	 * photoUpdated is set by an upload answer so the follow-up user update skips the exit
	 * animation; saveNameRequested marks that the pending update came from the edit form;
	 * settingsOpen blocks a second settings screen until onResume clears it.
	 */
	boolean photoUpdated = false, 
			saveNameRequested = false, 
			settingsOpen = false;
	/**
	 * True while a user update started by changed settings is in flight; onUserUpdated clears it
	 * and closes the form only if a name save was also requested.
	 */
	private boolean sessionRefreshPending = false;
	
	/** Tamaño en px escalado por la densidad de la pantalla. */
	int avatarSize = 10;
	
	/**
	 * The two action buttons are made non-clickable while the edit panel is in front and clickable
	 * again when the view panel returns.
	 */
	Button primaryActionButton;
	Button secondaryActionButton;
	
	/**
	 * onBackPressed clicks this cancel button to close the form while the overlay is showing, so
	 * back leaves the form before it leaves the screen.
	 */
	Button cancelButton;
	Button acceptButton;
	/** Textos que son llenados de forma dinámica en algunas opciones. */
	TextView fullNameView, nameLabel, lastNameLabel, nicknameLabel, nicknameView, emailView;
	/**El layout raiz para construir el ActionBar custom.*/
	ViewGroup rootLayout;
	/** EditText para cambiar el nombre, el apellido o el nickname. */
	EditText firstNameInput, lastNameInput, nicknameInput;
	/** El botón para ver mis órdenes. */
	Button ordersButton;
	/** El botón para ver mis favoritos. */
	Button favoritesButton;
	/** El botón para ver mis direcciones guardadas. */
	Button addressesButton;
	/** Dialogo para elegir el origen de la foto del usuario. */
	Dialog photoChoiceDialog;
	/** Progress bar con la animación de cargar. Se hace VISIBLE mientras se sube la foto. */
	ProgressBar loadingBar;
	/** Contenedor del formulario para editar el nombre, apellido o nickname del usuario. */
	RelativeLayout editPanel;
	/** Contenedor de la información mostrada por defecto en esta Activity. */
	RelativeLayout viewPanel;
	/** Contenedor principal de la información de usuario. */
	RelativeLayout profileCard;
	/** Imagen del avatar del usuario. */
	ImageView avatarView;
	/** View que cubre el resto de la pantalla cuando se está editando información. */
	View editOverlay;
	/** Animador para entrar en el formulario de edición. */
	AnimatorSet enterEditAnimator;
	/** Animador para entrar en el formulario de edición. */
	AnimatorSet enterEditFormAnimator;
	/** Animador para salir del formulario de edición. */
	AnimatorSet exitEditAnimator;
	/** Animador para salir del formulario de edición. */
	AnimatorSet exitEditFormAnimator;
	/** Frames que contienen el ícono y el texto de órdenes, favoritos y direcciones. */
	FrameLayout ordersFrame, favoritesFrame, addressesFrame;
	/** Dialog de cerrar sesión. */
	Dialog closeSessionDialog;
	/** Imagen temp de usuario */
	private File tempPhotoFile;
	/** Bitmap de la imagen. */
	Bitmap uploadBitmap;
    /**
     * Copied from the settings result and passed back to the caller as language_changed when the
     * activity finishes.
     */
    boolean languageChanged;

    // ====================================================================================================================
	// endregion Members
	// ====================================================================================================================
	
	// ====================================================================================================================
	// region Activity LifeCycle
	// ====================================================================================================================
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_account);

		rootLayout		= (ViewGroup) findViewById(R.id.account_root);
		editPanel 		= (RelativeLayout) findViewById(R.id.form_panel);
		editOverlay 	= findViewById(R.id.overlay);
		viewPanel 		= (RelativeLayout) findViewById(R.id.avatar_panel);
		
		avatarView = (ImageView) findViewById(R.id.avatar_back);
	    profileCard = (RelativeLayout) findViewById(R.id.profile_card);
	    
		fullNameView = (TextView) findViewById(R.id.text_view_mail);
		nicknameView = (TextView) findViewById(R.id.texto_nickname);
		emailView = (TextView) findViewById(R.id.texto_email);
		
		cancelButton = (Button) findViewById(R.id.boton_cancelar);
		cancelButton.setTypeface(robotoRegular);
		acceptButton = (Button) findViewById(R.id.boton_aceptar);
		acceptButton.setTypeface(robotoRegular);
		primaryActionButton = (Button) findViewById(R.id.main_action_buttom);
		secondaryActionButton = (Button) findViewById(R.id.sub_action_button);
		
		// Compound assignment casts the float product back to int, dropping any fraction: with
		// density 1.5 the value 10 becomes 15, with density 2.0 it becomes 20.
		avatarSize *= displayMetrics.density;
		
		ordersButton = (Button) findViewById(R.id.my_orders_value);
		favoritesButton = (Button) findViewById(R.id.my_fav_value);
		addressesButton = (Button) findViewById(R.id.addresses_value);
		
		nameLabel = (TextView) findViewById(R.id.label_nombre);
		lastNameLabel = (TextView) findViewById(R.id.label_lastname);
		nicknameLabel = (TextView) findViewById(R.id.label_nickname);
		
		firstNameInput = (EditText) findViewById(R.id.campo_nombre);
		lastNameInput = (EditText) findViewById(R.id.campo_lastname);
		nicknameInput = (EditText) findViewById(R.id.campo_nickname);
		

    	// When the field gains focus the caret moves to the end of the existing text, so typing
    	// appends to the current value instead of inserting at the touch point.
    	lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
					lastNameInput.setSelection(lastNameInput.getText().toString().length());
			}
		});
    	
    	nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
					nicknameInput.setSelection(nicknameInput.getText().toString().length());
			}
		});
    	
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		// Tints the indeterminate spinner with the app color resource; SRC_IN keeps the drawable's
		// shape and replaces its color.
		loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.pya_color), PorterDuff.Mode.SRC_IN);
		
		Intent myIntent = getIntent();
		
		// Saved state wins over the intent, so a session changed during this visit survives
		// recreation; the session must be present either way, because the lines below call its
		// getters at once.
		if (savedInstanceState != null) 
			session = (Session) savedInstanceState.getSerializable("extra_session");
		else
			session = (Session) myIntent.getSerializableExtra("extra_session");
		
		// String concatenation turns a null part into the word null, so a missing last name would
		// show as text rather than as a gap.
		fullNameView.setText(session.getUserName() + " " + session.getUserLastName());
		nicknameView.setText(session.getUserNickname());
		emailView.setText(session.getUserEmail());
		
		// The accessibility description includes the nickname part only when a nickname exists and
		// is not empty; otherwise name and email are joined without it.
		if(session.getUserNickname() != null && !session.getUserNickname().equals(""))
			profileCard.setContentDescription(getString(R.string.profile_description, getString(R.string.profile_name_prefix) + session.getUserName() + " " + session.getUserLastName() + getString(R.string.profile_nickname_prefix) + session.getUserNickname() + getString(R.string.profile_email_prefix) + session.getUserEmail()));
		else
			profileCard.setContentDescription(getString(R.string.profile_description, getString(R.string.profile_name_prefix) + session.getUserName() + " " + session.getUserLastName() + getString(R.string.profile_email_prefix) + session.getUserEmail()));
		
		ordersFrame = (FrameLayout) findViewById(R.id.my_orders_frame);
		favoritesFrame = (FrameLayout) findViewById(R.id.my_fav_frame);
		addressesFrame = (FrameLayout) findViewById(R.id.addresses_frame);
		
		fullNameView.setTypeface(robotoRegular);
		nicknameView.setTypeface(robotoLight);
        emailView.setTypeface(robotoLight);
        ordersButton.setTypeface(robotoLight);
        favoritesButton.setTypeface(robotoLight);
        addressesButton.setTypeface(robotoLight);
        primaryActionButton.setTypeface(robotoLight);
        secondaryActionButton.setTypeface(robotoLight);
        nameLabel.setTypeface(robotoRegular);
		lastNameLabel.setTypeface(robotoRegular);
		nicknameLabel.setTypeface(robotoRegular);
		firstNameInput.setTypeface(robotoLight);
		lastNameInput.setTypeface(robotoLight);
		nicknameInput.setTypeface(robotoLight);
		
		// The form fields are prefilled from the session so opening the editor shows current
		// values.
		firstNameInput.setText(session.getUserName());
		lastNameInput.setText(session.getUserLastName());
		nicknameInput.setText(session.getUserNickname());
		
		setupCustomActionBar(session.getUserName() + " " + session.getUserLastName(), false, rootLayout, false);
		
		// The view panel is raised above the edit panel at start, so the profile is what receives
		// touches until editing begins.
		viewPanel.bringToFront();
		
		// Animator sets need API 11; older devices take the else branch and use view Animations
		// with this activity as their listener.
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			// Animador para entrar
			enterEditAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.enter_edit_profile);
			// A linear interpolator overrides the eased timing from the XML resources, so each
			// panel moves at a constant rate.
			enterEditAnimator.setInterpolator(new LinearInterpolator());
			enterEditAnimator.setTarget(viewPanel);
			
			enterEditFormAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.form_enter_edit_profile);
			enterEditFormAnimator.setInterpolator(new LinearInterpolator());
			enterEditFormAnimator.setTarget(editPanel);
			
			// Animador para salir
			exitEditAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.exit_edit_profile);
			exitEditAnimator.setInterpolator(new LinearInterpolator());
			exitEditAnimator.setTarget(viewPanel);
			
			exitEditFormAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.form_exit_edit_profile);
			exitEditFormAnimator.setInterpolator(new LinearInterpolator());
			exitEditFormAnimator.setTarget(editPanel);
			
			// Listener para el fin del enter animator
			enterEditAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation){}
				
				@Override
				public void onAnimationRepeat(Animator animation){}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// When the view panel's enter animation ends, the fields are reloaded from the
					// session and the edit panel is raised with the view panel and buttons
					// disabled, so touches reach the form.
					applyLoginResult();
				}
				
				@Override
				public void onAnimationCancel(Animator animation){}
			});
			
			// Listener para el fin del enter form animator
			enterEditFormAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation){}
				
				@Override
				public void onAnimationRepeat(Animator animation){}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Poner el foco en el EditText del nombre
					firstNameInput.requestFocus();
					// After the form has slid in, the caret is put at the end of the first name
					// and the keyboard is forced open so the user can type at once.
					firstNameInput.setSelection(firstNameInput.getText().toString().length());
			
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					
					if(imm != null)
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				
				@Override
				public void onAnimationCancel(Animator animation){}
			});
			
			// Listener para el fin del exit animator
			exitEditAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation){}
				
				@Override
				public void onAnimationRepeat(Animator animation){}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// When the exit animation ends, the view panel and both action buttons accept
					// touches again and the view panel is raised above the form.
					viewPanel.setClickable(true);
			        
			        primaryActionButton.setClickable(true);
			        secondaryActionButton.setClickable(true);
			        viewPanel.bringToFront();
				}
				
				@Override
				public void onAnimationCancel(Animator animation){}
			});
			
			// Listener para el fin del exit form animator
			exitEditFormAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation){}
				
				@Override
				public void onAnimationRepeat(Animator animation){}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Ocultar el teclado
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only once the form has left, using the first name
					// field's window token.
					imm.hideSoftInputFromWindow(firstNameInput.getWindowToken(), 0);
				}
				
				@Override
				public void onAnimationCancel(Animator animation){}
			});
		}
		
		else
		{
            // Below API 11 the form starts invisible; onAnimationEnd makes it visible when the
            // first half of the opening swap ends.
            editPanel.setVisibility(View.INVISIBLE);
			formEnterAnimation = AnimationUtils.loadAnimation(this, R.anim.form_enter_edit_profile);
			formEnterAnimation.setAnimationListener(this);
			
			formExitAnimation = AnimationUtils.loadAnimation(this, R.anim.form_exit_edit_profile);
			formExitAnimation.setAnimationListener(this);
		}
		
		Bitmap backImage = null;
		
		try 
		{
			// The avatar is read from a private file named UserAvatar.png; if opening fails the
			// error is printed and backImage stays null.
			FileInputStream stream = openFileInput("UserAvatar.png");
	    	backImage = BitmapFactory.decodeStream(stream);
	    	stream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    	
		// A null bitmap, from a missing or undecodable file, clears the image view instead of
		// failing.
		avatarView.setImageBitmap(backImage);
		
		// When the resource flag turns favorites off, that frame is removed from the layout and
		// the other two frames get equal weights of 0.5 each.
		if(! this.getResources().getBoolean(R.bool.has_favorites))
		{
			favoritesFrame.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams addressesParams = (LinearLayout.LayoutParams) addressesFrame.getLayoutParams();
		    addressesParams.weight = 0.5f;
		    
		    LinearLayout.LayoutParams ordersParams = (LinearLayout.LayoutParams) ordersFrame.getLayoutParams();
		    ordersParams.weight = 0.5f;
		}

		// Requests the counts of orders, favorites and addresses as soon as the screen is built.
		startTracking();
		
		// The temporary photo goes to external storage when it is mounted and to the app's files
		// directory otherwise; takePhoto makes the same test to choose between a file Uri and the
		// content provider Uri.
		if("mounted".equals(Environment.getExternalStorageState()))
			tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		else
			tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Coming back from any screen, including settings, re-enables the settings button guarded
		// by onConfigurationClick.
		settingsOpen = false;
	}
	
	@Override
    protected void onPause()
    {
        super.onPause();
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
	};
	
	@Override
	public void onStop()
	{
	    super.onStop();
	}
	
	/**
	 * Cargar los datos de la sesión en el formulario y traerlo al frente.
	 */
	private void applyLoginResult()
	{
		// Reloading the fields from the session discards any text left from an earlier cancelled
		// edit before the form is shown again.
		firstNameInput.setText(session.getUserName());
		lastNameInput.setText(session.getUserLastName());
		nicknameInput.setText(session.getUserNickname());
		
		// The view panel and action buttons stop taking clicks while the form is in front, so a
		// tap cannot start a second action behind it.
		viewPanel.setClickable(false);
		
        primaryActionButton.setClickable(false);
        secondaryActionButton.setClickable(false);

        editPanel.bringToFront();
	}
	
	// ====================================================================================================================
	// endregion Activity LifeCycle
	// ====================================================================================================================
	
	// ====================================================================================================================
	// region Activity Interface
	// ====================================================================================================================
	
	/**
	 * Escuchar los clic sobre el botón de Cerrar sesión.
	 */
	public void onCloseSessionClick(View view)
	{
		// Dialog 62 is built by onCreateDialog as the logout confirmation.
		showDialog(62);
	}
	
	/** Pide la información extra del usuario. */
	private void startTracking()
	{
		try
		{
			// The name is stored before the expiry check so that onTrackingFinished, after
			// initApplication, knows to call this method again.
			lastTaskName = "mTaskGetUserData";
			
			if(AppPreferences.isLastServiceCallExpired(getApplicationContext()))
				initApplication();
			
			else
			{
				// The task is created with this activity and a normal dialog type, and its answer
				// goes to extraInfoCallback.
				extraInfoTask = new GetUserExtraInfoTask(UserAccountActivity.this, JSONClient.DialogType.NORMAL);
				extraInfoTask.setCallback(extraInfoCallback);
				
				// With a selected city in the session, session.returnCountryId() is sent; without
				// one, the city id stored in preferences is sent.
				Long cityId = 
					session.getSelectedCity() != null ? 
						session.returnCountryId() :
						AppPreferences.getCityId(getApplicationContext());
				
				extraInfoTask.execute(cityId);
			}
		}
		
		catch(Exception e)
		{
			// Any exception is printed and swallowed, leaving the counts as the layout shows them.
			e.printStackTrace();
		}
	}

	/** 
	 * Mandar la actualización de información del usuario. 
	 */
	private void sendUserUpdate()
	{
		// Stored before the expiry check so that onTrackingFinished repeats this update after
		// initApplication.
		lastTaskName = "mTaskRegisterUpdateUserData";
		
		if(AppPreferences.isLastServiceCallExpired(getApplicationContext()))
			initApplication();
		
		else
		{
			updateUserTask = new RegisterUpdateUserTask(UserAccountActivity.this, true, JSONClient.DialogType.NORMAL);
			updateUserTask.setCallback(updateUserCallback);
			
			// The user object takes the three names from the form and every other field from the
			// session, so each update resends the current avatar and notification choices
			// unchanged.
			User user = new User();
			
			user.setName(firstNameInput.getText().toString());
			user.setUserMobile(session.getUserMobile());
			user.setUserAvatar(session.getUserAvatar());
			user.setLastName(lastNameInput.getText().toString());
			user.setNickname(nicknameInput.getText().toString());
			user.setUserIdentityCard(session.getUserUserIdentityCard());
			user.setUserReceivesNewsletter(session.isUserReceivesNewsletter());
			user.setUserReceivesReviewReminder(session.isUserReceivesReviewReminder());
			user.setUserReceivesPushNewsletter(session.isUserReceivesPushNewsletter());
			user.setUserReceivesPushReviewReminder(session.isUserReceivesPushReviewReminder());
			user.setReceivesPushOrderConfirmation(session.isUserReceivesPushOrderConfirmation());
			user.setOrderNotificationSMS(session.getUserOrderNotificationSMS());
			
			// SMS is turned on only when the session has a mobile number that is neither null nor
			// empty.
			if(session.getUserMobile() != null && ! session.getUserMobile().equals(""))
				user.setUserReceiveSMS(true);
			else
				user.setUserReceiveSMS(false);
			
			if(session.isUserFacebookAutoShare())
				user.setFacebookAutoShare(true);
			else
				user.setFacebookAutoShare(false);
			
			// The answer goes to updateUserCallback, which writes the typed names into the
			// session.
			updateUserTask.execute(user);
		}
	}
	
	/**
	 * Animar rápidamente la salida del formulario.
	 */
	@SuppressLint("NewApi")
	private void finishEditing()
	{
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			// Cleared before the animators run, so a later tap on the name opens the form again.
			nameEditVisible = false;

			exitEditAnimator.start();
			
			// A zero delay posts the form's animator to the next pass of the main loop, so the
			// view panel's animator always starts first.
			new Handler().postDelayed(new Runnable()
			{
				@SuppressLint("NewApi")
				@Override
				public void run()
				{
					exitEditFormAnimator.start();
				}
			}, 0L);
		}
		
		else
		{
			// Below API 11 the enter animation runs on the edit panel; because animatingIn is
			// false after opening, its end hides the form and brings the view panel back.
			editPanel.clearAnimation();
			editPanel.setAnimation(formEnterAnimation);
			editPanel.startAnimation(formEnterAnimation);
		}
	}
	
	/**
	 * Manejar la selección de items del menú.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
	    switch(item.getItemId())
	    {
			case android.R.id.home:
	    	{			
				// The keyboard is hidden before leaving, then the home button follows the same
				// path as the back key.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(firstNameInput.getWindowToken(), 0);
				onBackPressed();
		        
		        return true;
	    	}
	    	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	 
	@Override
	public void onBackPressed()
	{
		// A visible overlay means the edit form is open, so back cancels the edit and keeps the
		// user on this screen.
		if(editOverlay.getVisibility() == View.VISIBLE)
			cancelButton.performClick();
		
		else
		{
			// The result always carries the session, the return action and the language flag, and
			// is always sent as RESULT_CANCELED, including after logout or an address choice.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("extra_session", session);
			returnIntent.putExtra("my_account_action", returnAction);
			returnIntent.putExtra("language_changed", this.languageChanged);
			setResult(RESULT_CANCELED, returnIntent);
			
			finish();	
		}
	}
	
	/**
	 * Guardar la session antes de que se vaya a destruir la activity.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		// Dropping the managed logout dialog keeps it from being restored after recreation;
		// onCreateDialog builds a fresh one on next use.
		removeDialog(62);
		// The session is stored under the same key onCreate reads, so a recreated activity keeps
		// any changes made here.
		outState.putSerializable("extra_session", session);
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Each task that was started has its progress dialog dismissed and is cancelled, so no
		// callback runs against a destroyed activity.
		if(extraInfoTask != null)
		{
			extraInfoTask.cancelDialog();
			extraInfoTask.cancel(true);
		}
		
		if(updateUserTask != null)
		{
			updateUserTask.cancelDialog();
			updateUserTask.cancel(true);	
		}
		
		if(uploadPhotoTask != null)
		{
			uploadPhotoTask.cancelDialog();
			uploadPhotoTask.cancel(true);
		}
	}
	
	/** Indican si el panel de edición está visible y si se está editando el nombre. */
	private boolean nameEditVisible = false, editingName = false;

	/**
	 * Ejecutar la animación para editar el nombre. Se chequea si la versión de API es compatible o no para realizar la tarea mediante Animators o no.
	 * @param view 
	 */
	@SuppressLint("NewApi")
	public void onChangeNameClick(View view)
	{
		// Marks that the form is open for the name; the pre-API-11 onAnimationEnd path uses this
		// flag to focus the field and show the keyboard.
		editingName = true;
		editOverlay.setVisibility(View.VISIBLE);

		// Mostrar la animación si el panel para editar no está visible
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			editPanel.setVisibility(View.VISIBLE);
			// A second tap while the form is already open does not restart the animators.
			if(! nameEditVisible)
			{
				enterEditAnimator.start();
				
				// Posted with zero delay so the view panel's animator starts before the form's
				// animator, matching the order used when closing.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						enterEditFormAnimator.start();
					}
				}, 0L);
			}
			
			nameEditVisible = true;
		}
		
		else
		{
			// Below API 11 the enter animation runs on the view panel; its end, with animatingIn
			// true, hides that panel and slides the form in.
			viewPanel.clearAnimation();
			viewPanel.setAnimation(formEnterAnimation);
			viewPanel.startAnimation(formEnterAnimation);
		}
	}
	
	/**
	 * Cambiar el nombre del usuario. 
	 * @param view 
	 */
	public void onAceptarChangeNameLastnameNickname(View view)
	{
		editingName = false;
		// The form closes without a request when nothing changed or when the first or last name is
		// blank after trimming; a null session nickname makes the unchanged test fail, so it
		// counts as a change. Example: first name of only spaces closes the form whatever the
		// other fields hold.
		if(	((session.getUserName().equals(firstNameInput.getText().toString()) 
			&& session.getUserLastName().equals(lastNameInput.getText().toString()))	
			&& session.getUserNickname() != null 
			&& session.getUserNickname().equals(nicknameInput.getText().toString())) 
			|| firstNameInput.getText().toString().trim().length() == 0
			|| lastNameInput.getText().toString().trim().length() == 0 )
		{	
			hideEditPanel();
		}
		else
		{
			// Marks that this update came from the form, so onUserUpdated closes it even when a
			// settings refresh is pending.
			saveNameRequested = true;
			sendUserUpdate();
		}
		
		// Reset in both branches, so the next tap on the name starts the opening animation again.
		nameEditVisible = false;
	}
	
	/**
	 * Cancelar la edición del nombre. 
	 */
	@SuppressLint("NewApi")
	public void onCancelChangeNameLastnameNickname(View view)
	{
		editingName = false;
		// Cancel sends nothing; the typed text is replaced from the session the next time the form
		// opens.
		hideEditPanel();
	}
	
	@SuppressLint("NewApi")
	private void hideEditPanel()
	{
		// Hiding the overlay first stops onBackPressed from routing back to cancel while the form
		// leaves.
		editOverlay.setVisibility(View.GONE);
		
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			nameEditVisible = false;
			exitEditAnimator.start();
			
			new Handler().postDelayed(new Runnable()
			{
				@SuppressLint("NewApi")
				@Override
				public void run()
				{
					exitEditFormAnimator.start();
				}
			}, 0L);
		}
		
		else
		{
			viewPanel.setVisibility(View.INVISIBLE);
			editPanel.clearAnimation();
			editPanel.setAnimation(formEnterAnimation);
			editPanel.startAnimation(formEnterAnimation);
		}
	}
	
	/**
	 * Ir al activity para editar las configuraciones del usuario
	 * @param view 
	 */
	public void onConfigurationClick(View view)
	{
		// Guards against a double tap opening two settings screens; onResume clears the flag on
		// return.
		if (!settingsOpen) 
		{
			settingsOpen = true;
			Intent submitIntent = new Intent(this, UserSettingsActivity.class);
			submitIntent.putExtra("extra_session", session);
			// Request code 30 is matched in onActivityResult, which takes the returned session and
			// may send an update.
			startActivityForResult(submitIntent, 30);
		}
	}
	
	// ====================================================================================================================
	// region Animator Listeners
	// ====================================================================================================================
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Each swap below API 11 takes two animations: formEnterAnimation moves the leaving panel
		// out, then formExitAnimation brings the arriving panel in. Opening: enter on the view
		// panel ends with animatingIn true, so the form is shown and animated in; its exit end
		// then focuses the field and flips the flag to false.
		if(animation == formEnterAnimation)
		{
			if(animatingIn)
			{	
				viewPanel.setVisibility(View.INVISIBLE);
				editOverlay.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.VISIBLE);
				
				editPanel.clearAnimation();
				editPanel.setAnimation(formExitAnimation);
				editPanel.startAnimation(formExitAnimation);
			}
			else
			{
				// Closing half: the form is hidden, the view panel is animated back in, made
				// clickable again with the buttons and raised, and the keyboard is hidden.
				editPanel.setVisibility(View.INVISIBLE);
			
				viewPanel.setVisibility(View.VISIBLE);
				viewPanel.clearAnimation();
				viewPanel.setAnimation(formExitAnimation);
				viewPanel.startAnimation(formExitAnimation);
				
				viewPanel.setClickable(true);
				
                primaryActionButton.setClickable(true);
                secondaryActionButton.setClickable(true);
				
                viewPanel.bringToFront();
                
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(firstNameInput.getWindowToken(), 0);
			}
		}
		
		else
		{
			// Only a swap started by onChangeNameClick reloads and focuses the form; after
			// closing, editingName is false and only the flag flips.
			if(editingName)
			{
				applyLoginResult();
				
				// Poner el foco en el EditText del nombre
				firstNameInput.requestFocus();
				firstNameInput.setSelection(firstNameInput.getText().toString().length());
		
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				
				if(imm != null)
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			// Flipped at the end of every arriving-panel animation, so the next enter animation is
			// read as the other half of the cycle.
			animatingIn = !animatingIn;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{}

	@Override
	public void onAnimationStart(Animation animation)
	{}
	
	// ====================================================================================================================
	// endregion Animator Listeners
	// ====================================================================================================================
	
	/**
	 * Asociado al botón de órdenes.
	 * @param view 
	 */
	public void onOrdersClick(View view)
	{	
		// Request code 16 identifies the orders screen in onActivityResult.
		Intent submitIntent = new Intent(this, UserOrdersActivity.class);
	    submitIntent.putExtra("extra_session", session);
	    startActivityForResult(submitIntent, 16);
	}
	
	public void onFavoriteClick(View view)
	{	
		// Request code 17 identifies the favorites screen; a cancelled return may ask for the
		// favorite count to be recounted.
		Intent submitIntent = new Intent(this, UserFavoritesActivity.class);
	    submitIntent.putExtra("extra_session", session);
	    startActivityForResult(submitIntent, 17);
	}

	/**
	 * Ir a las direcciones del usuario. 
	 * @param view
	 */
	public void onAddressesClick(View view)
	{
		Intent submitIntent = new Intent(this, UserAddressesActivity.class);
		submitIntent.putExtra("extra_session", session);
        // The extra asks the addresses screen to open on the saved addresses; code 11 handles both
        // its OK and cancelled returns.
        submitIntent.putExtra("go_to_my_addresses", true);
		startActivityForResult(submitIntent, 11);
	}
	
	// ====================================================================================================================
	// region Photo Manager
	// ====================================================================================================================
	
	/**
	 * Desplegar el dialog para subir foto. Primero se chequea el permiso de escritura en el almacenamiento externo y, si no está concedido, se pide.
	 */
	public void onUploadPhotoClick(View view)
	{
		// Without write storage permission a request with code 201 is made and the photo dialog
		// waits for onRequestPermissionsResult; with it, dialog 63 offers camera, gallery or
		// cancel at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						201);
			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						201);
	        }
		} else{
			showDialog(63);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 201: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted: the same photo source dialog opens as when permission
					// was already held.
					showDialog(63);

				} else {

					// Denied or cancelled: a short message is shown and no photo flow starts.
					Toast.makeText(this,getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();

				}
				return;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	}
	
	/**
	 * Recibir el valor de acciones realizadas en otros activities 
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Used only when the favorites screen returns cancelled and asks for a refresh.
		int favCount = 0;
		
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 30)
			{
                // Labels are reloaded from resources first, since the settings screen may have
                // changed the language.
                refreshLabels();

				session = (Session) data.getSerializableExtra("extra_session");
				
				// The session is replaced from the settings result; sessionRefreshPending is set
				// before sendUserUpdate so its callback can tell this update from a name save.
				boolean somethingHasChanged = data.getBooleanExtra("somethingHasChanged", false);

                languageChanged = data.getBooleanExtra("language_changed", false);
				 if(somethingHasChanged)
				 {
					 sessionRefreshPending = true;
					 sendUserUpdate();
				 }
			}
			else if(requestCode == 44)
			{
				try
				{	   
					// The picked image is copied into tempPhotoFile, because the crop screen reads
					// from that path; any failure is printed and no crop starts.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
	            	FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile);
	            	copyStream(inputStream, fileOutputStream);
	            	fileOutputStream.close();
	            	inputStream.close();
	            	cropPhoto();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(requestCode == 45)
			{
				// The camera was told to write into tempPhotoFile or the content provider, so the
				// crop can start right away.
				cropPhoto();
			}
			else if(16 != requestCode || Activity.RESULT_CANCELED != resultCode)
			{
				if(11 == requestCode && Activity.RESULT_OK == resultCode)
				{
					// A chosen address returns the new session with the MyAddresses action and
					// closes this screen at once through onBackPressed.
					session = (Session) data.getSerializableExtra("extra_session");
					returnAction = "MyAddresses";
				    onBackPressed();
				}
				else if(11 == requestCode && resultCode == Activity.RESULT_CANCELED)
				{
					session = (Session) data.getSerializableExtra("extra_session");
				}
				else if(17 == requestCode && resultCode == Activity.RESULT_CANCELED)
				{
					session = (Session) data.getSerializableExtra("extra_session");
				}
				else if(requestCode == 46)
				{
					// The crop screen reports success by returning image-path; the cropped image
					// is then read from tempPhotoFile, shown, uploaded, and covered by a progress
					// dialog.
					if(data.getStringExtra("image-path") != null)
					{
						Bitmap backImage = BitmapFactory.decodeFile(tempPhotoFile.getPath());
						avatarView.setImageBitmap(backImage);
						uploadPhoto(backImage);
						
						loadingBar.setVisibility(View.VISIBLE);
						
						progressDialog = new ProgressDialog(UserAccountActivity.this, R.style.Pya_ProgressDialog_Theme);
			            progressDialog.setMessage("");
			            progressDialog.setIndeterminate(true);
			            progressDialog.setCancelable(false);
			            progressDialog.show();
						
			            // The custom layout is set after show, since the dialog's window content
			            // is installed when it is first shown.
			            progressDialog.setContentView(R.layout.pya_custom_pull_down_refresh);
					}
				}
				else
					super.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		else if(resultCode == Activity.RESULT_CANCELED)
		{
			if(17 == requestCode)
			{
				if(data.getBooleanExtra("hasToRefreshAccount", false))
				{
					// Favorites are counted from preferences, counting only pairs whose second
					// value is true: pairs (1,true), (2,false), (3,true) give 2.
					for (Pair<Long, Boolean> cardFavValue: AppPreferences.getFavorites(this))
						if(cardFavValue.getSecond())
							favCount++;
					
					favoritesButton.setText(String.valueOf(favCount));
				}
			}
			else if(11 == requestCode)
			{
				session = (Session) data.getSerializableExtra("extra_session");
				// The address count is the size of the returned session's location list, so it
				// reflects additions or deletions made on that screen.
				addressesButton.setText(String.valueOf(session.getMyLocations().size()));
			}
			else
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Copies in chunks of at most 1024 bytes until read returns -1; a 2500 byte stream is written
	 * as 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[1024]; 
	    int bytesRead;
	    while ((bytesRead = input.read(buffer)) != -1) 
	        output.write(buffer, 0, bytesRead);
	}

	// ====================================================================================================================
	// endregion Photo Manager
	// ====================================================================================================================
	
	private void showToast(String mensaje)
	{
		// The application context lets the toast outlive the activity if it finishes while the
		// message shows.
		Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
		toast.show();
	}
	
    // ====================================================================================================================
 	// endregion Activity Interface
 	// ====================================================================================================================
 	
 	// ====================================================================================================================
 	// region Network
 	// ====================================================================================================================
 	
 	/**Mandar el avatar a internet para poder subirlo a los servidores. */
 	public void uploadPhoto(Bitmap avatarBitmap)
 	{
 		lastTaskName = "mTaskUploadUserPhoto";
 		// The bitmap is kept in a field so onTrackingFinished can repeat the upload with the same
 		// image after initApplication.
 		this.uploadBitmap = avatarBitmap;
 		
 		if(AppPreferences.isLastServiceCallExpired(getApplicationContext()))
 			initApplication();
 		
 		else
 		{
 			uploadPhotoTask = new UploadUserPhotoTask(UserAccountActivity.this, JSONClient.DialogType.NORMAL);
 			
 			uploadPhotoTask.setCallback(uploadPhotoCallback);
 			// The answer goes to uploadPhotoCallback, which stores the returned avatar and then
 			// sends a user update.
 			uploadPhotoTask.execute(uploadBitmap);
 		}
 	}
 	
 	// ====================================================================================================================
	// endregion Network
	// ====================================================================================================================
	
	// ====================================================================================================================
	// region Callbacks
	// ====================================================================================================================
 	
 	private ServiceTaskCallback <GetUserExtraInfoResult> extraInfoCallback = new ServiceTaskCallback<GetUserExtraInfoResult>()
	{
		@Override
		public void onSuccess(GetUserExtraInfoResult result) 
		{
			onExtraInfoLoaded(result);
		}
		
		public void onExtraInfoLoaded(GetUserExtraInfoResult result)
		{
			if(result != null && result.responseCode == 0)
				logEvent("GetUserExtraInfo", "");
			
			else if(result != null)
			{
				// Each count is shown as text and also put into the content descriptions of both
				// its frame and its button, so screen readers announce it.
				ordersButton.setText(result.getOrdersCount() + "");
				ordersFrame.setContentDescription(getString(R.string.orders_count_description, result.getOrdersCount()));
				ordersButton.setContentDescription(getString(R.string.orders_count_description, result.getOrdersCount()));

				favoritesButton.setText(result.getFavoritesCount() + "");
				favoritesFrame.setContentDescription(getString(R.string.favorites_count_description, result.getFavoritesCount()));
				favoritesButton.setContentDescription(getString(R.string.favorites_count_description, result.getFavoritesCount()));

				addressesButton.setText(result.getAddressesCount() + "");
				addressesFrame.setContentDescription(getString(R.string.addresses_count_description, result.getAddressesCount()));
				addressesButton.setContentDescription(getString(R.string.addresses_count_description, result.getAddressesCount()));
				// The server's email and notification flags are copied into the session;
				// sendUserUpdate reads these fields back, so later updates send the server's
				// values.
				session.setEmailModificationAvailable(result.isEmailModificationAvailable());
				session.setUserReceivesPushNewsletter(result.isReceivesPushNewsletter());
				session.setUserReceivesPushReviewReminder(result.isReceivesPushReviewReminder());
				session.setUserReceivesNewsletter(result.isReceivesNewsletter());
				session.setUserReceivesReviewReminder(result.isReceivesReviewReminder());
			}
		}
		
		@Override
		public void onFail() 
		{
			try
			{
				showDialog(59);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void onRefreshToken() 
		{	
			// A token refresh request follows the same recovery path as an expired service call.
			initApplication();
		}
	};
		
	private ServiceTaskCallback <RegisterUpdateUserResult> updateUserCallback = new ServiceTaskCallback<RegisterUpdateUserResult>()
	{
		@Override
		public void onSuccess(RegisterUpdateUserResult result) 
		{
			onUserUpdated(result);
		}

		public void onUserUpdated(RegisterUpdateUserResult result) 
		{
			// The overlay is hidden before the result is checked, so back no longer cancels once
			// the server has answered.
			editOverlay.setVisibility(View.GONE);
			
			if(result != null && result.responseCode == 0)
				logEvent("RegisterUpdateUserData", "");
			
			else if(result != null)
			{
				// The typed names become the session's values, and the fields and title are then
				// rewritten from the session so every view shows the same text.
				session.setUserName(firstNameInput.getText().toString());
				session.setUserLastName(lastNameInput.getText().toString());
				session.setUserNickname(nicknameInput.getText().toString());
				
				firstNameInput.setText(session.getUserName());
				lastNameInput.setText(session.getUserLastName());
				nicknameInput.setText(session.getUserNickname());
				fullNameView.setText(session.getUserName() + " " + session.getUserLastName());
				nicknameView.setText(session.getUserNickname());
				
				setupCustomActionBar(session.getUserName() + " " + session.getUserLastName(), false, rootLayout, false);
				
				// Chooses whether to run the exit animation. Name save: no pending refresh and no
				// photo, so the form closes. After an upload: photoUpdated is cleared and nothing
				// animates. Settings refresh: the flag is cleared and the form closes only if a
				// name save was requested.
				if(! sessionRefreshPending)
				{
					saveNameRequested = false;
					
					if(! photoUpdated)
						finishEditing();
					else
						photoUpdated = false;
				}
				
				else
				{
					sessionRefreshPending = false;
					
					if(saveNameRequested)
					{
						saveNameRequested = false;
						finishEditing();
					}
				}
			}
			
			else
				Log.i(logTag, "Error al hacer update");
		}
		
		@Override
		public void onFail() 
		{
			try
			{
				// The overlay is hidden on failure too, so back leaves the screen instead of
				// clicking cancel.
				editOverlay.setVisibility(View.GONE);
				
				showDialog(59);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void onRefreshToken() 
		{	
			initApplication();
		}
	};
	
	private ServiceTaskCallback<UploadUserPhotoResult> uploadPhotoCallback = new ServiceTaskCallback<UploadUserPhotoResult>()
	{

		@Override
		public void onSuccess(UploadUserPhotoResult result) 
		{
			onPhotoUploaded(result);
		}
		
		public void onPhotoUploaded(UploadUserPhotoResult result)
		{			
			// The progress dialog from the crop result is dismissed before anything else, on
			// success as well as on failure.
			if(progressDialog != null)
	     	{
		         if(progressDialog.isShowing())
		        	 progressDialog.dismiss();
		         
		         progressDialog = null;
	     	}
			
			loadingBar.setVisibility(View.GONE);
			
			// Set before sendUserUpdate so its callback skips finishEditing, since no edit form
			// was opened for a photo.
			photoUpdated = true;
			
			if(result != null && result.responseCode == 0)
				logEvent("UploadUserPhoto", "");
			else if(result != null)
			{
				// The avatar returned by the server goes into the session, which sendUserUpdate
				// copies into the user it sends.
				session.setUserAvatar(result.getAvatar());
				sendUserUpdate();
			}
		}

		@Override
		public void onFail() 
		{
			loadingBar.setVisibility(View.GONE);
			
			if(progressDialog != null)
	     	{
		         if(progressDialog.isShowing())
		        	 progressDialog.dismiss();
		         
		         progressDialog = null;
	     	}
			
			// The toast is posted to the UI thread so it can show whichever thread delivers the
			// failure.
			UserAccountActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					UserAccountActivity.this.showToast(getString(R.string.photo_upload_error));
				}
			});
		}
		
		@Override
		public void onRefreshToken() 
		{	
			initApplication();
		}
		
	};
	
	// ====================================================================================================================
	// endregion Callbacks
	// ====================================================================================================================
	
	// ====================================================================================================================
	// region Dialog Manager
	// ====================================================================================================================
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(63 == id)
		{
			// The field is pointed at the instance being shown, and the button texts are set again
			// each time, so they follow a language change made in settings.
			photoChoiceDialog = dialog;
			
			((Button)photoChoiceDialog.findViewById(R.id.take_photo_button)).setText(getString(R.string.take_photo_text));
			((Button)photoChoiceDialog.findViewById(R.id.pick_photo_button)).setText(getString(R.string.pick_photo_text));
			((Button)photoChoiceDialog.findViewById(R.id.cancel_button)).setText(getString(R.string.cancel_text));
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
				
		if(63 == id)
		{
			// The photo source dialog is built once per managed lifetime; onPrepareDialog
			// refreshes its texts on each show.
			photoChoiceDialog = new Dialog(this);	
			photoChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touches outside the dialog do not close it; only the three buttons dismiss it.
			photoChoiceDialog.setCanceledOnTouchOutside(false);
			photoChoiceDialog.setContentView(R.layout.pya_popup_photo_choice_dialog);
			
			Button takePhotoButton = (Button) photoChoiceDialog.findViewById(R.id.take_photo_button);
			takePhotoButton.setTypeface(robotoRegular);
			takePhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The chosen action starts its intent before the dialog is dismissed.
					takePhoto();
					photoChoiceDialog.dismiss();
				}
			});
			
			Button pickPhotoButton = (Button) photoChoiceDialog.findViewById(R.id.pick_photo_button);
			pickPhotoButton.setTypeface(robotoRegular);
			pickPhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pickPhoto();
					photoChoiceDialog.dismiss();
				}
			});
			
			Button cancelPhotoButton = (Button) photoChoiceDialog.findViewById(R.id.cancel_button);
			cancelPhotoButton.setTypeface(robotoRegular);
			cancelPhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					photoChoiceDialog.dismiss(); 
				}
			});
			
			photoChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
				}
			});
			
			dialog = photoChoiceDialog;
		}
		
		else if(62 == id)
		{			
			// The logout confirmation shares the two-option popup layout with a title, a message
			// and two buttons.
			closeSessionDialog = new Dialog(this);
			closeSessionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			closeSessionDialog.setContentView(R.layout.pya_popup_two_options);
			
			TextView popUpTitle = (TextView) closeSessionDialog.findViewById(R.id.popup_title);
			popUpTitle.setTypeface(robotoMedium);
			popUpTitle.setText(getString(R.string.logout_title));
			
			TextView popUpInfo = (TextView) closeSessionDialog.findViewById(R.id.popup_info);
			popUpInfo.setTypeface(robotoRegular);
			popUpInfo.setText(getString(R.string.logout_message));
			
			Button cancelButton = (Button) closeSessionDialog.findViewById(R.id.popup_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					closeSessionDialog.dismiss();
				}
			});
			
			Button acceptButton = (Button) closeSessionDialog.findViewById(R.id.popup_accept_button);
			acceptButton.setTypeface(robotoRegular);
			acceptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Logout is tracked, then the session's user hash is set to null and
					// onBackPressed returns that session to the caller.
					GtmEventTracker.getInstance().trackLogout(getApplicationContext(), session, appVersionName);
		    		closeSessionDialog.dismiss();
		    		session.setUserHash(null);
		    		
		    		onBackPressed();
				}
			});
			
			dialog = closeSessionDialog;
		}
		
		else
			dialog = super.onCreateDialog(id);
		
		return dialog;
	}
	
	// ====================================================================================================================
 	// endregion Dialog Manager
 	// ====================================================================================================================
	
	// ====================================================================================================================
	// region Photo Methods
	// ====================================================================================================================
	
	/**Invoca el intent para tomar una foto. */
	private void takePhoto()
	{
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	 	
	 	try 
	 	{	
	 		// The camera writes the full image to the file Uri when external storage is mounted
	 		// and to InternalStorageContentProvider.CONTENT_URI otherwise, matching where
	 		// tempPhotoFile was placed.
	 		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    "mounted".equals(Environment.getExternalStorageState()) ? Uri.fromFile(tempPhotoFile): InternalStorageContentProvider.CONTENT_URI);
                   
		 	cameraIntent.putExtra("return-data", true);
		 	startActivityForResult(cameraIntent, 45);          
	 	} 
		catch (ActivityNotFoundException e) 
	 	{
			// With no camera app able to take the intent, the error is printed and nothing else
			// happens.
			e.printStackTrace();
		}	
	}

	/** Invoca el intent para seleccionar una foto de la galería. */
	private void pickPhoto()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Any image type is accepted; the chosen Uri returns with request code 44.
		intent.setType("image/*");
		startActivityForResult(intent, 44);
	}
	
	/**Inicia la intent para Cortar la imagen seleccionada. */
	private void cropPhoto()
	{
		// The CropImage activity reads tempPhotoFile; the handler for code 46 decodes that same
		// file, so the cropped image is expected at this path.
		Intent cropIntent = new Intent(this, CropImage.class);
		cropIntent.putExtra("image-path", tempPhotoFile.getPath());
		cropIntent.putExtra("scale", true);
		// Equal aspect values fix the crop box to a square.
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		
		startActivityForResult(cropIntent, 46);
	}
	
	private void refreshLabels()
	{
		// Texts are reloaded from resources so a language changed in settings shows without
		// recreating the activity.
		primaryActionButton.setText(R.string.main_action_text);
        secondaryActionButton.setText(R.string.sub_action_text);
        
        nameLabel.setText(R.string.name_label_text);
		lastNameLabel.setText(R.string.last_name_label_text);
		nicknameLabel.setText(R.string.nickname_label_text);
		
		cancelButton.setText(R.string.cancel_text);
		acceptButton.setText(R.string.accept_text);
		setupCustomActionBar(session.getUserName() + " " + session.getUserLastName(), false, rootLayout, false);
	}
	
	@Override
	public void onTrackingFinished()
	{
		// Repeats the request named by lastTaskName; each name matches the one set by
		// startTracking, sendUserUpdate or uploadPhoto, and any other value does nothing.
		if(lastTaskName.equals("mTaskGetUserData"))
		{
			startTracking();
		}
		else if(lastTaskName.equals("mTaskRegisterUpdateUserData"))
		{
			sendUserUpdate();
		}
		else if(lastTaskName.equals("mTaskUploadUserPhoto"))
		{
			uploadPhoto(uploadBitmap);
		}
	}

	// ====================================================================================================================
	// endregion Photo Methods
	// ====================================================================================================================
}
