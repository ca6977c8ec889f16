/*
 * Lets the user change message sound, vibration, three ringtones, a preset SOS text, up to three
 * SOS contact numbers, voice broadcast, a protocol flag and three location report modes, saving
 * each choice in AppPreferences and sending several of them through
 * CtcService.instance.commandSender. onCreate finds the views, fills them from preferences and
 * attaches the switch listeners. The refresh methods then re-read stored report parameters to
 * redraw their text, reset their switch and recompute a disabled flag that decides whether turning
 * a switch on first needs the parameter dialog. Contact rows are views in sosContactsLayout whose
 * tags link each button to its row or number field, and the edit button toggles editing and, on
 * finishing, validates, stores and sends the numbers. A package broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, keeps the voice switch in step with the speech service
 * being installed or removed.
 */
package com.ctc.csmsv2bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.common.util.SosContentLengthWatcher;
import com.ctc.common.util.RingtoneListAdapter;
import com.ctc.common.util.AppPreferences;
import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.install.ApkInstaller;
import com.ctc.apps.util.SpeechServiceChecker;
import com.ctc.apps.util.ContactNameResolver;
import com.ctc.apps.util.DialogHelper;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.ShSwitchView;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Every clickable row and button given this activity as listener lands in onClick, which chooses
 * by view id; the switches use their own listeners instead.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private ShSwitchView soundSwitch;
    private ShSwitchView vibrateSwitch;
    private ShSwitchView voicePlaySwitch;
    private ShSwitchView trackReportSwitch;
    private ShSwitchView continueLocationReportSwitch;
    private ShSwitchView continueLocateSwitch;
    private ShSwitchView protocol25Switch;

    private LinearLayout chooseRingtoneLayout;
    private LinearLayout sendSmsRingtoneLayout;
    private LinearLayout receiveSmsRingtoneLayout;
    private LinearLayout sendSosRingtoneLayout;
    private TextView receiveSmsRingtoneText;
    private TextView sendSmsRingtoneText;
    private TextView sendSosRingtoneText;

    private TextView sosContentText;
    private TextView sosContentLengthText;
    private LinearLayout sosContactsLayout;

    private TextView trackReportParamText;
    private TextView continueReportParamText;
    private TextView locateParamText;

    private TextView editButton;
    private TextView sosContactsCountText;
    private TextView addContactButton;
    /**
     * Read once in onCreate to build the rows; saving edits stores a new local set and leaves this
     * field as it was loaded.
     */
    private Set<String> sosContacts;

    private AppPreferences preferences;

    /**
     * Each disabled flag is recomputed by its refresh method from the stored parameters; while it
     * is true, turning that switch on opens the parameter dialog instead of starting the mode.
     */
    private boolean continueReportDisabled;
    private boolean continueLocateDisabled;
    private boolean trackReportDisabled;
    /**
     * True while contact rows are editable; the edit button flips it, and a failed validation on
     * save sets it back to true so the next tap tries the save again.
     */
    private boolean editingContacts = false;

    /**
     * Created in onCreate with the notification type, so findRingtoneTitle only searches
     * notification sounds.
     */
    private RingtoneManager ringtoneManager;
    private AlertDialog currentDialog;
    /**
     * Number field of the row whose pick button was tapped last; onActivityResult writes the
     * picked contact's number into it.
     */
    EditText pickedContactInput;

    @Override
    public int getLayoutId() {
        return R.layout.settings;
    }

    /**
     * Order matters here: ringtoneManager and preferences are set before any view is filled, and
     * each text view is found before the load or refresh call that writes to it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        ringtoneManager = new RingtoneManager(this);
        // The type has to be set before updateRingtoneTexts below asks the manager for its cursor.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        preferences = AppPreferences.getInstance(this);
        findViewById(R.id.ll_sound_tip).setOnClickListener(this);
        findViewById(R.id.ll_soscontent).setOnClickListener(this);
        findViewById(R.id.cl_continue_location_report).setOnClickListener(this);
        findViewById(R.id.cl_continue_locate).setOnClickListener(this);
        findViewById(R.id.cl_track_report).setOnClickListener(this);

        chooseRingtoneLayout = (LinearLayout) findViewById(R.id.ll_choose_ringtone);
        receiveSmsRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_receive_sms);
        receiveSmsRingtoneLayout.setOnClickListener(this);
        sendSmsRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_send_sms);
        sendSmsRingtoneLayout.setOnClickListener(this);
        sendSosRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_send_sos);
        sendSosRingtoneLayout.setOnClickListener(this);
        sosContactsLayout = (LinearLayout) findViewById(R.id.layout_sos_contacts);


        soundSwitch = (ShSwitchView) findViewById(R.id.switch_sound);
        vibrateSwitch = (ShSwitchView) findViewById(R.id.switch_vibrate);
        trackReportSwitch = (ShSwitchView) findViewById(R.id.switch_track_report);
        continueLocationReportSwitch = (ShSwitchView) findViewById(R.id.switch_continue_location_report);
        continueLocateSwitch = (ShSwitchView) findViewById(R.id.switch_continue_locate);
        protocol25Switch = (ShSwitchView) findViewById(R.id.switch_use_2_5_protocol);
        receiveSmsRingtoneText = (TextView) findViewById(R.id.tv_ringtone_receive_sms);
        sendSmsRingtoneText = (TextView) findViewById(R.id.tv_ringtone_send_sms);
        sendSosRingtoneText = (TextView) findViewById(R.id.tv_ringtone_send_sos);
        // Needs the three ringtone text views found just above and the typed ringtoneManager.
        updateRingtoneTexts();

        sosContentText = (TextView) findViewById(R.id.tv_sos_content);
        sosContentLengthText = (TextView) findViewById(R.id.tv_sos_content_length);
        loadSosContent();

        trackReportParamText = (TextView) findViewById(R.id.tv_track_report_param);
        // Each refresh call draws its parameter text, sets its switch from preferences and
        // computes its disabled flag; they run before the switch listeners below are attached, so
        // these setOn calls reach none of those listeners.
        refreshTrackReportParams();
        continueReportParamText = (TextView) findViewById(R.id.tv_continue_report_param);
        refreshContinueReportParams();
        locateParamText = (TextView) findViewById(R.id.tv_continue_locate_param);
        refreshContinueLocateParams();

        // Preferences hold the silence flag, the inverse of the sound switch; with nothing stored,
        // sound is on and the ringtone rows stay visible.
        boolean msgSilence = preferences.getBoolean(getString(R.string.key_msg_silence), false);
        soundSwitch.setOn(!msgSilence);
        if (msgSilence) {
            chooseRingtoneLayout.setVisibility(View.GONE);
        }
        soundSwitch.setOnSwitchStateChangeListener
                (new ShSwitchView.OnSwitchStateChangeListener() {
                    @Override
                    public void onSwitchStateChange(boolean isChecked) {
                        setMsgSilence(isChecked);
                    }
                }
        );


        // Vibration defaults to on when nothing is stored.
        boolean msgVibrate = preferences.getBoolean(getString(R.string.key_msg_vibrate), true);
        vibrateSwitch.setOn(msgVibrate);
        vibrateSwitch.setOnSwitchStateChangeListener
                (new ShSwitchView.OnSwitchStateChangeListener() {
                    @Override
                    public void onSwitchStateChange(boolean isChecked) {
                        preferences.put(getString(R.string.key_msg_vibrate), isChecked);
                    }
                }
        );

        trackReportSwitch.setOn(preferences.isTrackReportOn());
        // Turning on checks in order: unusable stored parameters open the parameter dialog with
        // enable true, another active mode opens the confirm dialog, and otherwise the mode starts
        // at once. Turning off stops it directly.
        trackReportSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override public void onSwitchStateChange(boolean isChecked) {
                if (isChecked) {
                    if (trackReportDisabled) {
                        showReportParamDialog(true, R.id.cl_track_report);
                    } else if (continueLocateSwitch.isOn()
                            || continueLocationReportSwitch.isOn()) {
                        showReportConfirmDialog(trackReportSwitch.getId());
                    } else {
                        setTrackReport(true);
                    }
                } else {
                    setTrackReport(false);
                }
            }
        });

        // Same order of checks as the track report switch; its disabled flag is also set by a
        // stored address of 0.
        continueLocationReportSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override public void onSwitchStateChange(boolean isChecked) {
                if (isChecked) {
                    if (continueReportDisabled) {
                        showReportParamDialog(true, R.id.cl_continue_location_report);
                    } else if (trackReportSwitch.isOn() || continueLocateSwitch.isOn()) {
                        showReportConfirmDialog(continueLocationReportSwitch.getId());
                    } else {
                        setContinueLocationReport(true);
                    }
                } else {
                    setContinueLocationReport(false);
                }
            }
        });

        continueLocateSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override public void onSwitchStateChange(boolean isChecked) {
                if (isChecked) {
                    if (continueLocateDisabled) {
                        showReportParamDialog(true, R.id.cl_continue_locate);
                    } else if (trackReportSwitch.isOn() || continueLocationReportSwitch.isOn()) {
                        showReportConfirmDialog(continueLocateSwitch.getId());
                    } else {
                        setContinueLocate(true);
                    }
                } else {
                    setContinueLocate(false);
                }
            }
        });

        addContactButton = (TextView) findViewById(R.id.add_sos_contact);
        addContactButton.setOnClickListener(this);
        editButton = (TextView) findViewById(R.id.edit);
        sosContactsCountText = (TextView) findViewById(R.id.settings_sos_contacts_num);
        // The stored set's size fills the counter, and each entry becomes a read-only row.
        sosContacts = preferences.getStringSet(getString(R.string.key_sos_contacts));
        sosContactsCountText.setText(String.valueOf(sosContacts.size()));
        addContactRows(sosContacts);
        editButton.setOnClickListener(this);

        voicePlaySwitch = (ShSwitchView) findViewById(R.id.switch_voice_play);
        // The stored flag follows the switch at once; turning it on also offers an install when
        // SpeechServiceChecker reports the speech service missing.
        voicePlaySwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {

            @Override public void onSwitchStateChange(boolean isChecked) {
                preferences.put(getString(R.string.key_voice_broadcast),
                        isChecked);
                if (isChecked) {
                    showIflytekInstallDialog();
                }
            }
        });

        // This flag is only stored in preferences; nothing in this activity sends it.
        protocol25Switch.setOn(preferences.getBoolean(getString(R.string.key_isUse2_5Protocol), false));
        protocol25Switch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override public void onSwitchStateChange(boolean isChecked) {
                preferences.put(getString(R.string.key_isUse2_5Protocol), isChecked);
            }
        });

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(packageReceiver, buildPackageFilter());
    }

    /**
     * viewId is the id of the switch being turned on; it picks the title, which stays the track
     * report title unless one of the other two ids matches.
     */
    private void showReportConfirmDialog(final int viewId) {
        int titleId = R.string.track_report;
        switch (viewId) {
            case R.id.switch_continue_locate:
                titleId = R.string.continue_locate;
                break;
            case R.id.switch_continue_location_report:
                titleId = R.string.continue_report;
                break;
        }
        // only one of the report modes may be active; turning one on asks to switch off the others
        currentDialog = new AlertDialog.Builder(this).setTitle(titleId).setMessage(R.string.message_config_report)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes turns off every other active mode, both on its switch and through its
                    // setter, so the service and preferences agree, then turns on the chosen one.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (viewId) {
                            case R.id.switch_track_report:
                                if (continueLocateSwitch.isOn()) {
                                    continueLocateSwitch.setOn(false, true);
                                    setContinueLocate(false);
                                }
                                if (continueLocationReportSwitch.isOn()) {
                                    continueLocationReportSwitch.setOn(false, true);
                                    setContinueLocationReport(false);
                                }
                                setTrackReport(true);
                                break;
                            case R.id.switch_continue_location_report:
                                if (trackReportSwitch.isOn()) {
                                    trackReportSwitch.setOn(false, true);
                                    setTrackReport(false);
                                }
                                if (continueLocateSwitch.isOn()) {
                                    continueLocateSwitch.setOn(false, true);
                                    setContinueLocate(false);
                                }
                                setContinueLocationReport(true);
                                break;
                            case R.id.switch_continue_locate:
                                if (trackReportSwitch.isOn()) {
                                    trackReportSwitch.setOn(false, true);
                                    setTrackReport(false);
                                }
                                if (continueLocationReportSwitch.isOn()) {
                                    continueLocationReportSwitch.setOn(false, true);
                                    setContinueLocationReport(false);
                                }
                                setContinueLocate(true);
                                break;
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No and cancel leave the other modes untouched. They only apply setOn(false,
                    // true) to the switch that opened the dialog.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (viewId) {
                            case R.id.switch_track_report:
                                trackReportSwitch.setOn(false, true);
                                break;
                            case R.id.switch_continue_location_report:
                                continueLocationReportSwitch.setOn(false, true);
                                break;
                            case R.id.switch_continue_locate:
                                continueLocateSwitch.setOn(false, true);
                                break;
                        }
                    }
                }).setOnCancelListener(dialog -> {
                    switch (viewId) {
                        case R.id.switch_track_report:
                            trackReportSwitch.setOn(false, true);
                            break;
                        case R.id.switch_continue_location_report:
                            continueLocationReportSwitch.setOn(false, true);
                            break;
                        case R.id.switch_continue_locate:
                            continueLocateSwitch.setOn(false, true);
                            break;
                    }
                }).create();
        currentDialog.show();
    }

    /**
     * Shows the stored SOS text and its length in GB2312 bytes, where ASCII characters take one
     * byte and characters from its Chinese set take two, e.g. "help" plus two such characters
     * gives 4 + 4 = 8. If the charset were unavailable, the stack trace is printed and 0 is shown.
     */
    private void loadSosContent() {
        String sosContent = preferences
                .getString(getString(R.string.key_sosContent), "");
        sosContentText.setText(sosContent);
        int sosContentLength = 0;
        try {
            sosContentLength = sosContentText.getText().toString()
                    .getBytes("gb2312").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sosContentLengthText.setText(String.valueOf(sosContentLength));
    }

    /**
     * Each resume re-reads the voice switch: it is forced off while the speech service is not
     * installed, and otherwise shows the stored flag.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!SpeechServiceChecker.isInstalled()) {
            voicePlaySwitch.setOn(false);
        } else {
            boolean isOn = preferences.getBoolean(getString(R.string.key_voice_broadcast), false);
            voicePlaySwitch.setOn(isOn);
        }
    }

    /**
     * isChecked is the sound switch state, so the stored silence flag is its inverse: switching
     * sound off hides the ringtone rows and stores silence as true.
     */
    public void setMsgSilence(boolean isChecked) {
        chooseRingtoneLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        preferences.put(getString(R.string.key_msg_silence), !isChecked);
    }

    /**
     * Each label maps a type through ringtoneTitleFor to the stored URI and then through
     * findRingtoneTitle to a title; type 3 is the value that ringtoneKeyResId maps to the SOS
     * ringtone key.
     */
    public void updateRingtoneTexts() {
        receiveSmsRingtoneText.setText(findRingtoneTitle
                (ringtoneTitleFor(RingtoneManager.TYPE_NOTIFICATION)));
        sendSmsRingtoneText.setText(findRingtoneTitle
                (ringtoneTitleFor(RingtoneManager.TYPE_RINGTONE)));
        sendSosRingtoneText.setText(findRingtoneTitle
                (ringtoneTitleFor(3)));
    }

    /**
     * Does nothing when the speech service is installed. Otherwise it offers to install
     * SpeechService.apk through ApkInstaller, and every way of closing the dialog, install, cancel
     * or back, turns the voice switch off without changing the stored flag.
     */
    private void showIflytekInstallDialog() {
        if (!SpeechServiceChecker.isInstalled()) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(R.string.attention);
            build.setMessage(R.string.tip_install_iflytek);
            build.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ApkInstaller.install(SettingsActivity.this, "SpeechService.apk");
                }
            });
            build.setNegativeButton(R.string.cancel, null);
            build.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    voicePlaySwitch.setOn(false);
                }
            });
            build.show();
        }
    }

    /**
     * The field starts with the stored text and the caret at its end, and a
     * SosContentLengthWatcher built with 40, the field and this activity watches every edit.
     */
    @SuppressLint("RestrictedApi")
    private void showSosContentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.alertdialog_set, null);
        builder.setView(dialogView, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
        final EditText contentInput = (EditText) dialogView.findViewById(R.id.content);
        String sosContent = preferences
                .getString(getString(R.string.key_sosContent), "");
        contentInput.setText(sosContent);
        contentInput.setSelection(contentInput.getText().length());
        contentInput.addTextChangedListener
                (new SosContentLengthWatcher(40, contentInput,
                        this));

        builder.setTitle("预设SOS消息");
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    // Confirm stores the text, sends it through sendPresetMessage with 1 as the
                    // first argument, then redraws the text and its byte count with
                    // loadSosContent.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String sosContent = contentInput.getText()
                                .toString();
                        preferences.put
                                (getString(R.string.key_sosContent),
                                        sosContent);
                        CtcService.instance.commandSender.sendPresetMessage(1, sosContent);
                        loadSosContent();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.settings_delete_contact:
                removeSosContact(v);
                break;
            case R.id.add_sos_contact:
                addSosContact();
                break;
            case R.id.edit:
                // toggles between editing the contact rows and validating/saving them
                editingContacts = !editingContacts;
                if (editingContacts) {
                    editButton.setText("完成");
                    addContactButton.setVisibility(View.VISIBLE);
                    setContactsEditable(editingContacts);
                } else {
                    // Saving reads each row's tag, which is its number field. A number failing
                    // isValidPhoneNumber or repeating an earlier row stops the save with a toast,
                    // leaves the rows editable and keeps editingContacts true.
                    int childCount = sosContactsLayout.getChildCount();
                    // LinkedHashSet keeps row order, and its add returns false for a repeat, which
                    // is how duplicates are detected.
                    Set<String> sosContacts = new LinkedHashSet<>();
                    // Three slots match the three-row limit in addSosContact; unused slots stay 0,
                    // so two rows send {first, second, 0} and no rows send {0, 0, 0}.
                    long[] numbers = new long[3];
                    for (int i = 0; i < childCount; i++) {
                        String telephone = ((EditText) sosContactsLayout.getChildAt(i).getTag()).getText().toString();
                        if (!isValidPhoneNumber(telephone)) {
                            Toast.makeText(this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
                            editingContacts = true;
                            return;
                        } else if (!sosContacts.add(telephone)) {
                            Toast.makeText(this, "该号码已经存在", Toast.LENGTH_SHORT).show();
                            editingContacts = true;
                            return;
                        }
                        numbers[i] = Long.parseLong(telephone);
                    }
                    // All rows passed: the add button hides, the rows turn read-only because
                    // editingContacts is now false, and the set is stored before the numbers are
                    // sent.
                    addContactButton.setVisibility(View.GONE);
                    setContactsEditable(editingContacts);

                    preferences.putStringSet(getString(R.string.key_sos_contacts), sosContacts);
                    // The send is skipped when commandSender is null; the set has already been
                    // stored either way.
                    if (CtcService.instance.commandSender != null)
                        CtcService.instance.commandSender.sendSosContacts(numbers);
                    editButton.setText("编辑");
                    sosContactsCountText.setText(String.valueOf(sosContacts.size()));
                }
                break;
            case R.id.ll_soscontent:
                showSosContentDialog();
                break;
            case R.id.ll_ringtone_receive_sms:
                // The type passed here sets both the dialog's initial selection and, through
                // ringtoneKeyResId, the preference key that confirm writes.
                showRingtonePicker("接收短信", RingtoneManager.TYPE_NOTIFICATION);
                break;
            case R.id.ll_ringtone_send_sms:
                showRingtonePicker("发送短信", RingtoneManager.TYPE_RINGTONE);
                break;
            case R.id.ll_ringtone_send_sos:
                showRingtonePicker("发送报警", 3);
                break;
            case R.id.cl_track_report:
            case R.id.cl_continue_locate:
            case R.id.cl_continue_location_report:
                // enable is the mode's current switch state, so editing a mode that is off only
                // saves its parameters, while editing one that is on saves them and turns it on
                // again.
                boolean enable = id == R.id.cl_track_report ? trackReportSwitch.isOn() :
                        id == R.id.cl_continue_locate ? continueLocateSwitch.isOn() : continueLocationReportSwitch.isOn();
                showReportParamDialog(enable, id);
                break;
            case R.id.btn_select_contacts:
                // The select button's tag is its row's number field, remembered so that
                // onActivityResult can fill it; request code 2 marks the reply as a contact pick.
                pickedContactInput = (EditText) v.getTag();
                Intent contactIntent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
                contactIntent.putExtra("contacts_type", 2);
                startActivityForResult(contactIntent, 2);
                break;
        }
    }

    /**
     * Edits the parameters of the report mode given by the row id viewId. enable tells whether to
     * turn the mode on once valid values are saved; it is true when called because a switch was
     * turned on, or when the row of an active mode is tapped.
     */
    private void showReportParamDialog(final boolean enable, final int viewId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.alertdialog_config_continue_report, null);
        builder.setView(contentView);

        final TextInputEditText addressInput = (TextInputEditText) contentView.findViewById(R.id.report_address);
        final TextInputEditText frequencyInput = (TextInputEditText) contentView.findViewById(R.id.report_frequency);
        final TextInputLayout addressLayout = (TextInputLayout) contentView.findViewById(R.id.textInputLayout);
        final TextInputLayout frequencyLayout = (TextInputLayout) contentView.findViewById(R.id.textInputLayout2);
        // Continue locate shows only the frequency, continue report shows address and frequency,
        // and track report hides the address field but still fills it; its parsed address is only
        // checked in the continue report case.
        switch (viewId) {
            case R.id.cl_continue_locate:
                addressLayout.setVisibility(View.GONE);
                frequencyLayout.setHint(getString(R.string.hint_frequency_config_continue_locate));
                frequencyInput.setText(String.valueOf(preferences.getContinueLocateFrequency()));
                builder.setTitle(R.string.continue_locate);
                frequencyInput.setSelection(frequencyInput.length());
                break;
            case R.id.cl_continue_location_report:
                frequencyLayout.setHint(getString(R.string.hint_frequency_config_continue_report));
                addressInput.setText(String.valueOf(preferences.getContinueReportAddress()));
                addressInput.setSelection(addressInput.getText().length());
                frequencyInput.setText(String.valueOf(preferences.getContinueReportFrequency()));
                builder.setTitle(R.string.continue_report);
                frequencyInput.setSelection(frequencyInput.length());
                break;
            case R.id.cl_track_report:
                addressLayout.setVisibility(View.GONE);
                frequencyLayout.setHint(getString(R.string.hint_frequency_config_continue_report));
                addressInput.setText(String.valueOf(preferences.getTrackReportAddress()));
                addressInput.setSelection(addressInput.getText().length());
                frequencyInput.setText(String.valueOf(preferences.getTrackReportFrequency()));
                builder.setTitle(R.string.track_report);
                break;
        }

        // set once the parameters were accepted, so dismissing does not reset the switch
        final boolean[] confirmedFlag = new boolean[]{false};
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String address = addressInput.getText().toString();
                String frequency = frequencyInput.getText().toString();
                // Empty fields become "0" so parsing yields 0. An empty frequency then fails the
                // check below, and an empty address shows the hint toast and saves nothing.
                address = address.isEmpty() ? "0" : address;
                frequency = frequency.isEmpty() ? "0" : frequency;
                int addressValue = Integer.parseInt(address);
                int frequencyValue = Integer.parseInt(frequency);
                // Only continue report needs an address; 0 there shows the field's hint in a toast
                // and returns before anything is saved.
                if (addressValue == 0 && viewId == R.id.cl_continue_location_report) {
                    Toast.makeText(SettingsActivity.this, "请输入" + addressLayout.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A frequency is accepted only when it is positive and at least
                // CtcService.config.minReportFrequency; e.g. with a minimum of 10, 5 shows
                // tip_frequency and 30 is saved.
                if (frequencyValue <= 0 || frequencyValue < CtcService.config.minReportFrequency) {
                    Toast.makeText(SettingsActivity.this, R.string.tip_frequency, Toast.LENGTH_SHORT).show();
                } else {
                    switch (viewId) {
                        case R.id.cl_continue_locate:
                            saveContinueLocate(frequencyValue, enable);
                            break;
                        case R.id.cl_continue_location_report:
                            saveContinueReport(addressValue, frequencyValue, enable);
                            break;
                        case R.id.cl_track_report:
                            saveTrackReport(frequencyValue, enable);
                            break;

                    }
                    // Set before dismiss so the dismiss listener below sees the success and skips
                    // the reset.
                    confirmedFlag[0] = true;
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                // If the dialog was opened with the switch on and was closed without valid
                // parameters, that mode's switch goes back to the stored state, so a mode that
                // was already on stays on.
                if (enable && !confirmedFlag[0]) {
                    switch (viewId) {
                        case R.id.cl_continue_locate:
                            refreshContinueLocateParams();
                            break;
                        case R.id.cl_continue_location_report:
                            refreshContinueReportParams();
                            break;
                        case R.id.cl_track_report:
                            refreshTrackReportParams();
                            break;
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        DialogHelper.configure(alertDialog);
        alertDialog.show();
    }

    /**
     * Stores both values and sends them right away, even while the mode stays off; save then turns
     * the mode on, and the refresh redraws text, switch and disabled flag from the new values.
     */
    private void saveContinueReport(int address, int frequency, boolean save) {
        preferences.setContinueReportAddress(address);
        preferences.setContinueReportFrequency(frequency);
        CtcService.instance.commandSender.sendContinueReportParams(address, frequency);
        if (save) {
            setContinueLocationReport(true);
        }
        refreshContinueReportParams();
    }

    /**
     * Sends the on/off command first, then stores the flag that refreshContinueReportParams reads
     * to set the switch.
     */
    private void setContinueLocationReport(boolean continueReport) {
        CtcService.instance.commandSender.sendContinueLocationReport(continueReport);
        preferences.put(getString(R.string.key_continue_location_report), continueReport);
    }

    private void refreshContinueReportParams() {
        int address = preferences.getContinueReportAddress();
        int frequency = preferences.getContinueReportFrequency();
        continueReportParamText.setText(String.format(getString(R.string.format_report_params),
                address, frequency));
        boolean isContinueReportEnabled = preferences
                .getBoolean(getString(R.string.key_continue_location_report), false);
        continueLocationReportSwitch.setOn(isContinueReportEnabled);
        // Unusable when the frequency is not positive or the address is 0, e.g. address 0 with
        // frequency 30 still sends the switch to the parameter dialog.
        continueReportDisabled = frequency <= 0 || address == 0;
    }

    /**
     * Only stores the frequency; nothing reaches commandSender unless save turns the mode on
     * through setContinueLocate.
     */
    private void saveContinueLocate(int frequency, boolean save) {
        preferences.setContinueLocateFrequency(frequency);
        if (save) {
            setContinueLocate(true);
        }
        refreshContinueLocateParams();
    }

    /**
     * Sends the command, then stores the flag that refreshContinueLocateParams reads.
     */
    private void setContinueLocate(boolean continueLocate) {
        CtcService.instance.commandSender.sendContinueLocate(continueLocate);
        preferences.setContinueLocateOn(continueLocate);
    }

    private void refreshContinueLocateParams() {
        int frequency = preferences.getContinueLocateFrequency();
        locateParamText.setText(String.format(getString(R.string.format_locate_frequency), frequency));
        boolean continueLocate = preferences.isContinueLocateOn();
        continueLocateSwitch.setOn(continueLocate);
        // This mode has no address, so only a positive frequency makes it usable.
        continueLocateDisabled = frequency <= 0;
    }

    /**
     * Adds an empty editable row only when the last row holds a valid number and fewer than three
     * rows exist; with three valid rows it shows a toast and adds nothing, and with no rows it
     * adds one at once.
     */
    private void addSosContact() {
        int existingContactsNum = sosContactsLayout.getChildCount();
        if (existingContactsNum > 0) {
            EditText telNumEt = (EditText) sosContactsLayout.getChildAt(existingContactsNum - 1).getTag();
            String telNum = telNumEt.getText().toString();
            if (!isValidPhoneNumber(telNum)) {
                Toast.makeText(SettingsActivity.this, "请先填写正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (existingContactsNum == 3) {
            Toast.makeText(SettingsActivity.this, "最多只能添加3个紧急联系人", Toast.LENGTH_LONG).show();
        } else {
            addContactRow("", true);
        }
    }

    /**
     * v is a delete button whose tag is its row. The row slides out, setFillAfter keeps it off
     * screen until the removal, and the removal is posted 10 ms after the animation ends so it
     * runs outside the animation callback.
     */
    private void removeSosContact(View v) {
        final View row = (View) v.getTag();
        Animation animation = AnimationUtils.
                loadAnimation(this, android.R.anim.slide_out_right);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sosContactsLayout.removeView(row);
                    }
                }, 10);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        row.startAnimation(animation);
    }

    /**
     * Delegates entirely to ContactNameResolver.isPhoneNumber; adding a row and saving rows both
     * rely on it.
     */
    public boolean isValidPhoneNumber(String number) {
        return ContactNameResolver.isPhoneNumber(number);
    }

    /**
     * Links the row by tags: the delete button holds the row for removeSosContact, while the
     * select button and the row itself hold the number field for onClick and the save loop. The
     * field takes at most 11 characters, and enable shows the buttons and unlocks the field; a new
     * editable row also takes focus and slides in.
     */
    private void addContactRow(String sosContact, boolean enable) {
        View contactRow = View.inflate(this,
                R.layout.settings_sos_contact, null);
        EditText addressEdit = (EditText) contactRow.findViewById(R.id.contact_address);
        addressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        addressEdit.setText(sosContact);
        ImageButton selectButton = (ImageButton) contactRow.findViewById(R.id.btn_select_contacts);
        ImageButton deleteButton = (ImageButton) contactRow.findViewById
                (R.id.settings_delete_contact);
        deleteButton.setTag(contactRow);
        selectButton.setTag(addressEdit);
        contactRow.setTag(addressEdit);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        sosContactsLayout.addView(contactRow);
        selectButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        addressEdit.setEnabled(enable);
        if (enable) {
            addressEdit.requestFocus();
            contactRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        }
    }

    /**
     * Builds read-only rows in the set's iteration order.
     */
    private void addContactRows(Set<String> sosContacts) {
        for (String sosContact : sosContacts) {
            addContactRow(sosContact, false);
        }
    }

    /**
     * With no rows, enabling adds one blank editable row instead; otherwise every row's buttons
     * and field follow enable, and disabling with no rows does nothing.
     */
    private void setContactsEditable(boolean enable) {
        int childCount = sosContactsLayout.getChildCount();
        if (childCount == 0 && enable) {
            addContactRow("", true);
        } else {
            for (int i = 0; i < childCount; i++) {
                View child = sosContactsLayout.getChildAt(i);
                ImageButton selectButton = (ImageButton) child.findViewById(R.id.btn_select_contacts);
                ImageButton deleteButton = (ImageButton) child.findViewById
                        (R.id.settings_delete_contact);
                EditText addressEdit = (EditText) child.findViewById(R.id.contact_address);
                selectButton.setVisibility(enable ? View.VISIBLE : View.GONE);
                deleteButton.setVisibility(enable ? View.VISIBLE : View.GONE);
                addressEdit.setEnabled(enable);
            }
        }
    }

    /**
     * The frequency is always stored, but it is sent only when the mode is being turned on or its
     * switch is already on; otherwise 0 is sent with the center id from resources, e.g. entering
     * 30 while off stores 30 and sends 0.
     */
    private void saveTrackReport(int frequency, boolean save) {
        int centerId = getResources().getInteger(R.integer.track_report_center_id);
        preferences.setTrackReportFrequency(frequency);
        if (save || trackReportSwitch.isOn()) {
            CtcService.instance.commandSender.sendTrackReportParams(centerId, frequency);
        } else {
            CtcService.instance.commandSender.sendTrackReportParams(centerId, 0);
        }
        if (save) {
            setTrackReport(true);
        }
        refreshTrackReportParams();
    }

    /**
     * Sends the command, then stores the flag that refreshTrackReportParams reads.
     */
    private void setTrackReport(boolean trackReport) {
        CtcService.instance.commandSender.sendTrackReport(trackReport);
        preferences.setTrackReportOn(trackReport);
    }

    private void refreshTrackReportParams() {
        int frequency = preferences.getTrackReportFrequency();
        trackReportParamText.setText(String.format(getString(R.string.format_track_report_params), frequency));
        boolean trackReport = preferences.isTrackReportOn();
        trackReportSwitch.setOn(trackReport);
        // Unusable only when the stored frequency is not positive.
        trackReportDisabled = frequency <= 0;
    }

    public String findRingtoneTitle(String ringtoneUriStr) {
        if (ringtoneUriStr == null || "".equals(ringtoneUriStr)) {
            return "静音";
        }
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            String ringId = cursor.getString(0);
            String ringTitle = cursor.getString(1);
            String ringtoneUri = cursor.getString(2) + "/" + ringId;
            if (ringtoneUriStr.equals(ringtoneUri)) {
                return ringTitle;
            }
        }
        return "静音";
    }

    /**
     * Returns the stored ringtone URI string for the type, not a title, or an empty string when
     * none is stored.
     */
    public String ringtoneTitleFor(int type) {
        int keyId = ringtoneKeyResId(type);
        return preferences.getString(getString(keyId), "");
    }

    /**
     * The type's stored URI is handed to the adapter as the starting selection, and the list
     * view's tag holds the ringtone whose preview is playing.
     */
    @SuppressLint("RestrictedApi")
    private void showRingtonePicker(String title,
                                    final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ListView listView = new ListView(this);
        builder.setView(listView, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
        final RingtoneListAdapter adapter = new RingtoneListAdapter(this, ringtoneTitleFor(type));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view,
                                              int position, long id) {
                // A tap selects the item's URI, stops the earlier preview, plays the new one
                // unless the URI is empty, and redraws the list.
                adapter.selectedUri = adapter.items.get(position).uri;
                String uri = adapter.selectedUri;
                // The preview still playing from an earlier tap is stopped first.
                if (listView.getTag() != null) {
                    ((Ringtone) listView.getTag()).stop();
                }
                if (!TextUtils.isEmpty(uri)) {
                    Ringtone ringtone = RingtoneManager.getRingtone
                            (SettingsActivity.this, Uri.parse(uri));
                    listView.setTag(ringtone);
                    ringtone.play();
                }
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(title);
        // Only confirm stores the selection, under the key ringtoneKeyResId gives for the type;
        // cancel and back store nothing.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                preferences.put(getString(ringtoneKeyResId(type)),
                        adapter.selectedUri);
                updateRingtoneTexts();
            }
        });
        builder.setNegativeButton
                (R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // Every way of closing the dialog stops a preview that is still playing.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Ringtone ringtone = (Ringtone) listView.getTag();
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
        });
        builder.show();
    }

    /**
     * Nothing happens when data is null. A reply carrying a picked ringtone URI shows it in a
     * toast and stores it under ringtoneKeyResId(requestCode); request code 2 is the contact pick
     * from onClick, and its first picked contact's number fills the remembered field with the
     * caret at the end.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String uriStr = uri.toString();
                Toast.makeText(this, uriStr, Toast.LENGTH_LONG).show();
                int keyId = ringtoneKeyResId(requestCode);
                preferences.put(getString(keyId),
                        uriStr);
            }
            if (requestCode == 2) {
                String phoneNumber = ((ArrayList<ContactItem>) data.getSerializableExtra("picked_contacts")).get(0).number;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    pickedContactInput.setText(phoneNumber);
                    pickedContactInput.setSelection(pickedContactInput.length());
                }
            }
        }
    }

    /**
     * Type 1 (TYPE_RINGTONE) maps to the sending key and 3 to the SOS key; every other value,
     * notification's 2 included, maps to the receiving key.
     */
    public int ringtoneKeyResId(int type) {
        int keyId = R.string.key_smsRingtoneOfReceiving;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                keyId = R.string.key_smsRingtoneOfSending;
                break;
            case 3:
                keyId = R.string.key_sos_ringtone;
                break;
        }
        return keyId;
    }

    /**
     * Package broadcasts carry the package name as the data URI's scheme-specific part. The check
     * passes when that name is a trailing part of the literal, an exact name included; install
     * then turns voice broadcast on and stores true, and removal turns it off and stores false.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // keeps the voice broadcast switch in sync with the speech service package
            if ("com.iflytek.speechcloud".endsWith(intent.getData()
                    .getSchemeSpecificPart())) {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    voicePlaySwitch.setOn(true);
                    preferences.put(
                            getString
                                    (R.string.key_voice_broadcast),
                            true);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    voicePlaySwitch.setOn(false);
                    preferences.put(
                            getString
                                    (R.string.key_voice_broadcast),
                            false);
                }
            }
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(packageReceiver);
        Log.i("CtcService", "关闭SettingActivity");
    }

    /**
     * Package broadcasts carry a package: data URI, so without addDataScheme this filter would
     * match neither action.
     */
    public IntentFilter buildPackageFilter() {
        IntentFilter packageFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        return packageFilter;
    }
}
