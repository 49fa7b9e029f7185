/*
 * Drives the unlock screen from the shared lock controller's state. A key and a circle start or
 * cancel a door open when tapped, a collect animation plays while keys are being obtained, and
 * status and prompt texts are updated. onStateChanged, run on start and as the base fragment's
 * hook, chooses between rotating the key, resetting to idle and starting the collect animation;
 * the open-door callbacks recolour the circle and set the prompt. animating and lastLocked
 * together stop the rotation from rerunning mid-animation or when the lock state is unchanged.
 * Views are bound in onCreateView, which must precede these callbacks.
 */
package ui.unlock;

import app.model2.LockController;

import app.resources2.AnimIds;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import app.resources2.ValueListener;
import app.resources2.ViewIds;

import state.AppStateManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ui.fragment.BleFragment;

public class GetKeysFragment extends BleFragment
{
    private ImageView keyImage;
    private ImageView circleImage;
    private ImageView collectIcon;
    private ViewFlipper flipper;
    private int currentPage;
    /**
     * True from the start of a key rotation until its end callback; taps on the key and circle are
     * ignored meanwhile.
     */
    private boolean animating;
    /**
     * Lock state shown by the last rotation. Because it starts true, an animated update rotates
     * only once the state leaves the locked set.
     */
    private boolean lastLocked = true;
    /**
     * Non-null only while the collect animation runs, serving as the flag that both collect
     * methods test.
     */
    private Animation collectAnimation;
    private ValueListener listener;
    private TextView operationText;
    private TextView keychainStatusText;
    /**
     * File id shown instead of the default prompt; null selects the prompt.
     */
    private String operationMessage;

    public GetKeysFragment()
    {
    }

    public static GetKeysFragment newInstance()
    {
        GetKeysFragment fragment = new GetKeysFragment();
        return fragment;
    }

    /**
     * Unlocked only in openingDoorPrepare and openingDoorReadyToOpen; every other state, ready
     * included, counts as locked.
     */
    private boolean isLocked()
    {
        int state = AppStateManager.getController(getActivity()).getState();
        return state != LockController.ControllerState.cState_openingDoorReadyToOpen.ordinal()
            && state != LockController.ControllerState.cState_openingDoorPrepare.ordinal();
    }

    private void setupViews(View view, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            currentPage = savedInstanceState.getInt("CURRENT_PAGE", 0);
        }

        flipper = (ViewFlipper) view.findViewById(ViewIds.viewflipper);


        flipper.setDisplayedChild(1);

        bindCollectIcon(view);
        setupKeyClicks(view);

        int state = AppStateManager.getController(getActivity()).getState();

        // These five states run showPage(false). The flipper is already on child 1, so the visible
        // effect is sending the screen title to an attached listener.
        if (state == LockController.ControllerState.cState_ready.ordinal() ||
                state == LockController.ControllerState.cState_openingDoorPrepare.ordinal() ||
                state == LockController.ControllerState.cState_openingDoorReadyToOpen.ordinal() ||
                state == LockController.ControllerState.cState_openingDoorUnprepare.ordinal() ||
                state == LockController.ControllerState.cState_standbyBlueToothOff.ordinal())
        {

            showPage(false);
        }
    }

    private void setupKeyClicks(View view)
    {
        keychainStatusText = (TextView) view.findViewById(ViewIds.txt_keychain_status);
        operationText = (TextView) view.findViewById(ViewIds.txt_unlock_key_operation);

        keyImage = (ImageView) view.findViewById(ViewIds.img_unlock_keys_key);
        keyImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!animating)
                {
                    // The key decides by the ready state alone: in ready it opens the door,
                    // in any other state it cancels the open.
                    if (AppStateManager.getController(getActivity()).getState() == LockController.ControllerState.cState_ready.ordinal())
                    {
                        AppStateManager.getController(getActivity()).openDoor();
                    }
                    else
                    {
                        AppStateManager.getController(getActivity()).cancelOpenDoor();
                    }
                }
            }
        });

        circleImage = (ImageView) view.findViewById(ViewIds.img_unlock_keys_circle);
        circleImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!animating)
                {
                    // The circle decides by isLocked instead, so in locked states other than ready
                    // it opens rather than cancels.
                    if (isLocked())
                    {
                        AppStateManager.getController(getActivity()).openDoor();
                    }
                    else
                    {
                        AppStateManager.getController(getActivity()).cancelOpenDoor();
                    }
                }
            }
        });
    }

    private void bindCollectIcon(View view)
    {
        collectIcon = (ImageView) view.findViewById(ViewIds.getkeys_collect);
    }

    /**
     * With animation, the slide runs only when page 1 is not already displayed, so repeat calls do
     * not replay it; the title goes to the listener on every call.
     */
    private void showPage(boolean animate)
    {
            if (animate)
            {
                if (flipper.getDisplayedChild() != 1)
                {
                    flipper.setInAnimation(getActivity(), AnimIds.in_from_right);
                    flipper.setOutAnimation(getActivity(), AnimIds.out_to_left);
                    flipper.setDisplayedChild(1);
                }
            }
            else
            {
                flipper.setDisplayedChild(1);
            }

        if (listener != null)
        {
            listener.onValue(StringIds.opendoor_fragment_title);
        }
    }

    /**
     * Unlocked states get the forward rotation and locked ones the inverse, and a duration of 0
     * applies it without visible motion. Example: lastLocked is true and the state moves to
     * openingDoorPrepare, so locked is false. The forward rotation runs, animating stays true
     * until it ends, and lastLocked becomes false; another animated call in that state skips the
     * block and only refreshes the prompt.
     */
    private void updateKeyAnimation(boolean animate)
    {
        boolean locked = isLocked();

        // only animate when idle and the lock state changed, or when forced without animation
        if (!animating && (lastLocked != locked || !animate))
        {
            int key_animation = AnimIds.rotate_key;
            int circle_animation = AnimIds.rotate_circle;

            int reverse_key_animation = AnimIds.rotate_key_inverse;
            int reverse_circle_animation = AnimIds.rotate_circle_inverse;

            Animation key_anim, circle_anim, reverse_key_anim, reverse_circle_anim;

            if (!isLocked())
            {
                key_anim = AnimationUtils.loadAnimation(getActivity(), key_animation);
                key_anim.setDuration(animate ? 250 : 0);

                circle_anim = AnimationUtils.loadAnimation(getActivity(), circle_animation);
                circle_anim.setDuration(animate ? 250 : 0);

                key_anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        lastLocked = locked;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        animating = false;
                        lastLocked = locked;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                // Set before starting so taps are ignored from the first frame; only the key
                // animation's listener clears it.
                animating = true;
                keyImage.startAnimation(key_anim);
                circleImage.startAnimation(circle_anim);
            }
            else
            {
                reverse_key_anim = AnimationUtils.loadAnimation(getActivity(), reverse_key_animation);
                reverse_key_anim.setDuration(animate ? 250 : 0);

                reverse_circle_anim = AnimationUtils.loadAnimation(getActivity(), reverse_circle_animation);
                reverse_circle_anim.setDuration(animate ? 250 : 0);

                reverse_key_anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        lastLocked = locked;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        animating = false;
                        lastLocked = locked;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

                animating = true;
                keyImage.startAnimation(reverse_key_anim);
                circleImage.startAnimation(reverse_circle_anim);
            }

            // The status text follows the same lock check and changes only when a rotation was
            // started.
            if(isLocked()){
                keychainStatusText.setText(StringIds.opendoor_key_locked);
            } else {
                keychainStatusText.setText(StringIds.opendoor_key_unlocked);
            }
        }

        // The prompt is refreshed on every call, even when no rotation runs.
        updateOperationText();
    }

    private void updateOperationText()
    {
        // A file id from onOpenDoorReady replaces the default prompt until a state callback
        // sets operationMessage back to null.
        if (operationMessage != null)
        {
            operationText.setText(operationMessage);
            return;
        }

        operationText.setText(StringIds.opendoor_fragment_touch_to_unlock);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Forced without animation so the views match the current state when the fragment comes
        // back; onStateChanged then applies the state-specific visuals.
        updateKeyAnimation(false);
        onStateChanged();
    }

    /**
     * Runs only if no collect animation is active, so repeated startingUp or registeringPhone
     * updates do not restart it.
     */
    public void startCollectAnimation()
    {
        if (collectAnimation == null)
        {
            collectAnimation = AnimationUtils.loadAnimation(getActivity(), AnimIds.collect);
            collectIcon.startAnimation(collectAnimation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The displayed flipper child is saved under the key that setupViews reads back.
        outState.putInt("CURRENT_PAGE", flipper.getDisplayedChild());
    }

    /**
     * Ending a collect slides to page 1; with none running, the key rotation is refreshed with
     * animation instead. Example: ready after registeringPhone clears the collect and slides,
     * while ready after an open rotates the key back to locked if it was last shown unlocked.
     */
    public void stopCollectAnimation()
    {
        if (collectAnimation != null)
        {
            collectIcon.clearAnimation();
            showPage(true);
            collectAnimation = null;
        }
        else
        {
            updateKeyAnimation(true);
        }
    }

    /**
     * Clearing operationMessage returns the prompt to the default text.
     */
    @Override
    public void onOpenDoorCancelledByUser()
    {
        operationMessage = null;
        // Circle colours: blue when idle or the door is closed, green once a reader is ready to
        // open, red when the open failed.
        circleImage.setImageResource(DrawableIds.open_door_circle_blue);
        updateOperationText();
    }

    @Override
    public void onOpenDoorReady(String fileId)
    {
        // The file id stays as the prompt until cancel, failure, timeout or the ready state clears
        // it.
        operationMessage = fileId;
        circleImage.setImageResource(DrawableIds.open_door_circle_green);
        updateOperationText();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Without a ValueListener activity, showPage sends no title.
        if (activity instanceof ValueListener)
        {
            listener = (ValueListener) activity;
        }
    }

    @Override
    public void onStateChanged()
    {
        super.onStateChanged();

        // This method changes nothing for states other than the five handled here.
        int state = AppStateManager.getController(getActivity()).getState();

        if (state == LockController.ControllerState.cState_openingDoorPrepare.ordinal() || state == LockController.ControllerState.cState_openingDoorUnprepare.ordinal())
        {
            updateKeyAnimation(true);
        }
        else if (state == LockController.ControllerState.cState_ready.ordinal())
        {
            // Ready resets the screen to idle: the default prompt, a blue circle, and the collect
            // animation or the key rotation wound down.
            operationMessage = null;
            circleImage.setImageResource(DrawableIds.open_door_circle_blue);
            stopCollectAnimation();
            updateOperationText();
        }
        else if (state == LockController.ControllerState.cState_startingUp.ordinal() || state == LockController.ControllerState.cState_registeringPhone.ordinal())
        {
            startCollectAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
            View view = inflater.inflate(LayoutIds.fragment_get_keys, null);
            // setupViews reads controller state through getActivity, which the attached fragment
            // provides at this point.
            setupViews(view, savedInstanceState);

            return view;
    }

    @Override
    public void onOpenDoorFailed()
    {
        operationMessage = null;
        // The red circle stays until cancel, timeout or the ready state sets it back to blue.
        circleImage.setImageResource(DrawableIds.open_door_circle_red);
        updateOperationText();
    }

    @Override
    public void onOpenDoorTimeout()
    {
        // Timeout resets the circle and prompt exactly as a user cancel does.
        operationMessage = null;
        circleImage.setImageResource(DrawableIds.open_door_circle_blue);
        updateOperationText();
    }
}
