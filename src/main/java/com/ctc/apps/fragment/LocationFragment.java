/*
 * Shows a Baidu map with the user's current position and a text panel of coordinates, speed,
 * altitude, heading, fix mode and fix time, and lets the user locate, mark, report, share and
 * request positions through the CtcService protocol. Position updates come from the application's
 * location listener and from broadcasts handled in onReceive; both refresh the stored
 * MyLocationData, the panel and the map. Map work (moving, markers, tracks, navigation routes,
 * distance measuring) goes through a MapLocator, which calls back into onMapLoaded,
 * onNaviRouteShown and onDistanceChanged. The static fields useDeviceMode, locateMode,
 * callingOthers and targetNumber are shared by every instance. onCreate reads the arguments and
 * preferences, onCreateView builds the views and binds listeners, and onActivityCreated registers
 * callbacks and asks for storage permission, whose grant imports offline map data.
 */
package com.ctc.apps.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.ctc.common.util.AppPreferences;
import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.db.TrackRecord;
import com.ctc.apps.model.GeoPoint;
import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.map.BaiduMapLocator;
import com.ctc.apps.map.MapLocateHost;
import com.ctc.apps.map.MapLocator;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.ContactNameResolver;
import com.ctc.apps.util.CoordinateFormatter;
import com.ctc.apps.util.DateUtils;
import com.ctc.apps.util.PermissionHelper;
import com.ctc.apps.util.ToastUtils;
import com.ctc.apps.view.AlertDialogBuilder;
import com.ctc.csmsv2bluetooth.HistoryCallLocationRecordActivity;
import com.ctc.csmsv2bluetooth.MarkRecordActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.OfflineMapManagerActivity;
import com.ctc.csmsv2bluetooth.ReceivedLocationRecordActivity;
import com.ctc.csmsv2bluetooth.SendMsgActivity;
import com.ctc.csmsv2bluetooth.TrackRecordActivity;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 位置信息页面
 * 
 */
public class LocationFragment extends BaseFragment implements MapLocateHost.OnMapLocateListener,
		MapLocator.OnLocatorUpdateListener, PermissionHelper.OnPermissionResultListener {
	private CheckBox satelliteToggle;
	private ImageButton myLocationButton;
	private Button callOthersButton, reportButton, shareButton, moreButton, backButton, cancelButton,
			clearNaviButton, clearButton;
	private LinearLayout distanceLayout, naviLayout, normalLayout;
	/**
	 * Latest fix handed to the map; replaced by each location callback, by refreshLocation and by
	 * the GPS broadcast in onReceive.
	 */
	MyLocationData locationData = null;
	/**
	 * When true the panel shows app.locateModeName as the fix mode; updateLocateMode sets it false
	 * for 60 seconds after a Beidou fix, so the mode chosen in this screen is shown instead.
	 */
	public static boolean useDeviceMode = true;
	/**
	 * An empty string means no mode has been chosen yet; onCreate then fills in the GPS label.
	 * Because the field is static, a mode chosen earlier survives when the fragment is recreated.
	 */
	public static String locateMode = "";
	/**
	 * True while a repeating position request (non-zero frequency) is running; it decides the
	 * button label and whether the next button click cancels the request or opens the dialog.
	 */
	public static boolean callingOthers = false;
	/**
	 * firstLocate makes the first valid fix zoom to level 15 rather than just pan. locateRequested
	 * makes the next valid fix after startLocating re-center the map once.
	 */
	boolean firstLocate = true, locateRequested = false;
	/**
	 * Shared by the report, share and call-others dialogs; each dialog replaces it with its own
	 * input, and a picked contact (resultCode 2) is written into whichever dialog was opened last.
	 */
	private EditText contactAddress;
	private Resources resources;
	MapView mapView = null;
	private BaiduMap baiduMap;
	Activity activity;
	MyApplication app;
	private MKOfflineMap offlineMap = null;
	MyApplication.LocationListener locationListener;
	/**
	 * Filled from the "location" argument; onMapLoaded places it on the map when its type is 4 or
	 * 2.
	 */
	private LocationRecord locationInfo;
	/**
	 * Filled from the "track" argument; onMapLoaded draws it once and then clears it.
	 */
	private TrackRecord trackInfo;
	/**
	 * waitingLocate is set when a Beidou request goes out and is cleared by the next
	 * non-MyLocationData callback in Beidou mode. useDms selects degree-minute-second display and
	 * is stored under preferenceKey.
	 */
	private boolean waitingLocate = false, useDms;
	private AppPreferences settings;
	/**
	 * Number from the last accepted call-others request; the stop click uses it to cancel that
	 * request.
	 */
	private static String targetNumber;
	/**
	 * Created in createLocationView. Nearly all map operations after that go through it.
	 */
	private MapLocator locator;
	private final String preferenceKey = "locationUseDMS";
	boolean stateFlag = false;


	/**
	 * A LocationRecord is stored under "location" and a TrackRecord under "track". Any other
	 * non-null object gives an empty bundle, and null gives no arguments at all, so onCreate then
	 * skips reading them.
	 */
	public static LocationFragment newInstance(Object info) {
		LocationFragment f = new LocationFragment();
		if(info != null) {
			Bundle bundle = new Bundle();
			if (info instanceof LocationRecord) {
				bundle.putSerializable("location", (LocationRecord) info);
			} else if (info instanceof TrackRecord) {
				bundle.putSerializable("track", (TrackRecord) info);
			}
			f.setArguments(bundle);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if(arguments != null) {
			// A missing key yields null, so at most one of locationInfo and trackInfo is set from
			// a newInstance bundle.
			locationInfo = (LocationRecord) arguments.getSerializable("location");
			trackInfo = (TrackRecord) arguments.getSerializable("track");
		}

		activity = getActivity();
		app = (MyApplication) activity.getApplication();
		resources = getResources();
		if (TextUtils.isEmpty(locateMode)) {
			locateMode = getString(R.string.location_mode_gps);
		}

		// 使用上次的单位设置偏好
		settings = AppPreferences.getInstance(getContext());
		// The degree-minute-second format is the default until the user taps the coordinate text.
		useDms = settings.getBoolean(preferenceKey, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// createLocationView leaves the map invisible. It is revealed 300 ms later on the main
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.setVisibility(View.VISIBLE);
			}
		}, 300);
		// Order matters here. offlineMap must exist before the permission request, because
		// onPermissionGranted uses it. refreshLocation and showPendingLocations need the map and
		// locator built in onCreateView.
		initOfflineMap();
		refreshLocation();
		showPendingLocations();
		initLocationCallback();
		resetState();
		// 加载地图数据需要写存储卡
		PermissionHelper.requestPermissions(this, 0, new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view must be built first, because bindListeners attaches handlers to the widgets
		// that createLocationView looks up.
		View view = createLocationView();
		bindListeners();
		return view;
	}

	/**
	 * Reads app.currentLocation for every field. The mode label comes from the application while
	 * useDeviceMode is true, and from this screen's locateMode otherwise.
	 */
	private void updateInfoText() {
		if (useDeviceMode) {
			locateModeText.setText(String.format("定位方式：%s", app.locateModeName));
		} else {
			locateModeText.setText(String.format("定位方式：%s", locateMode));
		}
		locateTimeText.setText(String.format("定位时间：%s", app.currentLocation.time));
		updateLngLatText(useDms);
		// Uses the default locale for the decimal separator, with one decimal place; for example a
		// speed of 3.25 is shown as "3.2" or "3.3", depending on how the formatter rounds.
		speedText.setText(String.format(Locale.getDefault(), "速度：%.1f米/秒", app.currentLocation.speed));
		altitudeText.setText(String.format(Locale.getDefault(), "高程：%.1f米", app.currentLocation.altitude));
		directionText.setText(String.format(Locale.getDefault(), "方向：%.1f", app.currentLocation.direction));
	}

	/**
	 * Takes the format as a parameter rather than reading useDms, so the tap handler can draw the
	 * new format before flipping the field. Decimal mode shows six places, for example 116.397128.
	 */
	private void updateLngLatText(boolean dms) {
		if (dms) {
			lngLatText.setText(String.format(Locale.getDefault(), "经度：%s\n纬度：%s",
				CoordinateFormatter.toDms(app.currentLocation.longitude),
				CoordinateFormatter.toDms(app.currentLocation.latitude)));
		} else {
			lngLatText.setText(String.format(Locale.getDefault(), "经度：%.6f\n纬度：%.6f",
				app.currentLocation.longitude,
				app.currentLocation.latitude));
		}
	}

	/**
	 * Installs the single listener the application calls on each fix, replacing any earlier one;
	 * onDestroy removes it again.
	 */
	private void initLocationCallback() {
		locationListener = new MyApplication.LocationListener() {
			@Override
			public void onLocationChanged(final Object location) {
				// onReceive passes a MyLocationData directly; any other object makes the listener
				// read the fix from the application instead.
				if(location instanceof MyLocationData) {
					locationData = (MyLocationData) location;
				} else {
					locationData = app.getMyLocationData();
					// A Beidou fix arriving while a Beidou request is pending ends the wait and
					// starts the 60-second display of this screen's mode.
					if (locateMode.equalsIgnoreCase(getString(R.string.location_mode_bd)) && waitingLocate) {
						waitingLocate = false;
						updateLocateMode();
					}
				}
				
				updateInfoText();
				// mapView is null after onDestroy, so late callbacks update only the text panel.
				if (mapView != null) {
					// In following mode every fix re-centers the map, not only the first or
					// requested one.
					boolean immediate = locator.isFollowing();
					baiduMap.setMyLocationData(locationData);
					// Centering needs a valid fix. centerOnMyLocation still sees firstLocate as
					// true on the first pass, so it zooms to 15; after that both flags are cleared
					// and later fixes pan only in following mode or after a new request.
					if ((locateRequested || firstLocate || immediate) && app.isLocationValid()) {
						centerOnMyLocation();
						locateRequested = false;
						firstLocate = false;
					}
					if(locator.isNavigating()) {
						double distanceToDest = locator.getDistanceToDestination();
						showDestinationDistance(distanceToDest);
					}
				}
			}
		};
		app.setLocationListener(locationListener);
		// Asks for a fix at once so the panel fills without waiting for the next scheduled update.
		if(app.isLocationClientStarted()) {
			app.locationClient.requestLocation();
		}
	}

	/**
	 * Pans without animation only when the fix is valid, then zooms with animation, so with no
	 * valid fix only the zoom level changes.
	 */
	public void moveToMyLocation(float level) {
		if (MyApplication.instance.isLocationValid()) {
			locator.moveTo(MyApplication.instance.currentLocation, false);
		}
		locator.zoomTo(level, true);
	}

	private void moveToCoordinate(double lat, double lng) {
		// GeoPoint takes longitude first, while this method takes latitude first.
		GeoPoint geo = new GeoPoint(lng, lat);
		locator.moveTo(geo, true);
	}

	/**
	 * The first fix gets the zoom to 15 through moveToMyLocation; later calls only pan with
	 * animation and keep the current zoom.
	 */
	private void centerOnMyLocation() {
		if (firstLocate) {
			moveToMyLocation(15);
		} else {
			locator.moveTo(MyApplication.instance.currentLocation, true);
		}
	}

	/**
	 * Runs 500 ms after start-up so the map exists. It reads CtcService.pendingLocationCount of
	 * type-2 records, places them as markers, resets the counter and moves to the last record of
	 * the list.
	 */
	private void showPendingLocations() {
		mapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (CtcService.pendingLocationCount > 0) {
					CtcService.clearReceivedNotification();
					ConversationDao conversationDao = new ConversationDao(activity);
					ArrayList<LocationRecord> records = conversationDao.queryLocations(
						2, CtcService.pendingLocationCount);
					showLocations(records);
					CtcService.pendingLocationCount = 0;
					LocationRecord last = records.get(records.size() - 1);
					moveToCoordinate(last.latitude, last.longitude);
				}
			}
		}, 500);
	}

	/**
	 * 离线地图管理类初始化
	 */
	public void initOfflineMap() {
		// The listener only logs offline map events; it does not change this screen.
		offlineMap = new MKOfflineMap();
		offlineMap.init(new MKOfflineMapListener() {
			@Override
			public void onGetOfflineMapState(int type, int state) {
				// For type 0, state is used as the id passed to getUpdateInfo and the city name is
				// logged; for type 6, state is logged as a count; other types are ignored.
				switch (type) {
				case 0: {
					Log.d("OfflineDemo", offlineMap.getUpdateInfo(state).cityName);
					break;
				}
				case 4: {
					Log.d("OfflineDemo", String.format("new offlinemap ver"));
					break;
				}
				case 6: {
					Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/**
	 * The "don't show again" box is read in the dismiss listener, which runs after either button
	 * as well as after a back-key cancel, so the choice is saved whichever way the dialog closes.
	 * onPermissionGranted reads it back.
	 */
	private void showOfflineTip() {
		final View view = View.inflate(getContext(), R.layout.alertdialog_offline_map, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_not_show);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(resources.getString(R.string.attention));
		builder.setView(view);
		builder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openOfflineMap();
			}
		});
		builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				boolean notShowNext = checkBox.isChecked();
				settings.put("no_more_show_offline_tip", notShowNext);
			}
		});
		builder.show();
	}

	/**
	 * Looks up every widget, hides the map until onActivityCreated shows it, and wraps the map in
	 * a BaiduMapLocator that reports map loading, navigation and updates back to this fragment.
	 */
	private View createLocationView() {
		View view = View.inflate(activity, R.layout.location, null);
		satelliteToggle = (CheckBox) view.findViewById(R.id.toggle_satellite);
		callOthersButton = (Button) view.findViewById(R.id.btn_call_others_location);
		myLocationButton = (ImageButton) view.findViewById(R.id.btn_my_locatoin);
		markButton = (Button) view.findViewById(R.id.btn_marking);
		reportButton = (Button) view.findViewById(R.id.btn_report_location);
		shareButton = (Button) view.findViewById(R.id.btn_share_location);
		moreButton = (Button) view.findViewById(R.id.btn_more);
		// callingOthers is static, so a request still running from an earlier instance shows the
		// stop label here.
		callOthersButton.setText(getCallOthersLabel());

		naviLayout = (LinearLayout) view.findViewById(R.id.layout_navi);
		clearNaviButton = (Button) view.findViewById(R.id.btn_clearNaviRoute);
		distanceToDestText = (TextView) view.findViewById(R.id.tv_distance_to_dest);

		lngLatText = (TextView) view.findViewById(R.id.lngAndLat);
		speedText = (TextView) view.findViewById(R.id.speed);
		altitudeText = (TextView) view.findViewById(R.id.altitude);
		directionText = (TextView) view.findViewById(R.id.direction);
		locateModeText = (TextView) view.findViewById(R.id.locate_mode);
		locateTimeText = (TextView) view.findViewById(R.id.locate_time);

		normalLayout = (LinearLayout) view.findViewById(R.id.layout_normal);
		distanceLayout = (LinearLayout) view.findViewById(R.id.layout_distance);
		backButton = (Button) view.findViewById(R.id.btn_back);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		clearButton = (Button) view.findViewById(R.id.btn_clear);
		distanceText = (TextView) view.findViewById(R.id.tv_distance);

		mapView = (MapView) view.findViewById(R.id.bmapsView);
		mapView.setVisibility(View.INVISIBLE); // 显示有延迟
		baiduMap = mapView.getMap();
		// Seeds the map with the application's last fix before any callback arrives.
		baiduMap.setMyLocationData(app.getMyLocationData());
		locator = new BaiduMapLocator(mapView);
		locator.setOnMapLocateListener(this);
		locator.setOnLocatorUpdateListener(this);
		// With a valid fix the map opens at zoom 15 on the user; without one it opens at zoom 5.
		moveToMyLocation(app.isLocationValid() ? 15 : 5);
		return view;
	}

	/**
	 * Centers on the user only when the locator holds no markers, so markers already placed are
	 * not scrolled away; the panel text is refreshed either way.
	 */
	private void refreshLocation () {
		locationData = app.getMyLocationData();
		if (app.isLocationValid()) {
			baiduMap.setMyLocationData(locationData);
			if(locator.getMarkerCount() == 0) {
				centerOnMyLocation();
			}
		}
		updateInfoText();
	}

	/**
	 * Must run after createLocationView, because every widget and the locator used here are
	 * created there.
	 */
	private void bindListeners() {
		satelliteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				locator.setMapType(isChecked ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			}
		});
		
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLocateModeDialog();
			}
		});
		callOthersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A second click while a repeating request runs sends a cancel for targetNumber
				// and restores the label; otherwise it opens the request dialog.
				if (callingOthers) {
					cancelOthersLocation(targetNumber);
					callingOthers = false;
					callOthersButton.setText("调位");
				} else {
					showCallOthersDialog();
				}
				// Records which button was pressed last; the report button writes the same field.
				lastClickedId = callOthersButton.getId();
			}
		});
		reportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showReportDialog();
				lastClickedId = reportButton.getId();
			}
		});
		shareButton.setOnClickListener(view -> showShareDialog());
		markButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A mark stores app.currentLocation, so it is refused until a valid fix exists.
				if (!app.isLocationValid()) {
					Toast.makeText(activity, "先定位", Toast.LENGTH_SHORT).show();
				} else {
					showMarkDialog();
				}
			}
		});
		clearNaviButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearNaviRoute();
			}
		});
		
		final PopupMenu moreMenu = new PopupMenu(activity, moreButton);
		moreMenu.inflate(R.menu.locate_more);
		moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case R.id.action_mark:
					openMarkRecords();
					break;
				case R.id.action_offline:
					openOfflineMap();
					break;
				case R.id.action_history_call:
					openHistoryCall();
					break;
				case R.id.action_sos_records:
					// The locationType extra uses the same type values as the markers: 4 for SOS
					// records and 2 for reported positions.
					openReceivedRecords(4);
					break;
				case R.id.action_report_location:
					openReceivedRecords(2);
					break;
				case R.id.action_track_records:
					openTrackRecords();
					break;
				case R.id.action_distance:
					// Switches the bottom bar to the measuring layout. handleKeyEvent, reached by
					// the back key or backButton, switches it back.
					distanceLayout.setVisibility(View.VISIBLE);
					normalLayout.setVisibility(View.GONE);
					locator.setMeasureMode(true);
					Toast.makeText(activity, "在地图上选择地点", Toast.LENGTH_LONG).show();
				default:
						break;
				}
				// Returns false for every item, including the ones it handled.
				return false;
			}
		});
		moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu popupMenu) {
				moreButton.setTag(false);
			}
		});
		
		// The button's tag tracks whether the menu is open; a null tag counts as closed. The
		// dismiss listener resets the tag, so a menu closed by an outside tap is reopened on the
		// next click.
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object tag = moreButton.getTag();
				boolean menuShowing = tag == null ? false : (Boolean) tag;
				// 菜单隐藏时弹出菜单
				if (menuShowing) {
					moreMenu.dismiss();
				} else {
					moreMenu.show();
					moreButton.setTag(true);
				}
			}
		});
		// Fires as measuring points are added or removed; the displayed total is re-read from the
		// locator each time.
		locator.setOnLocatorStateListener(new MapLocator.OnLocatorStateListener() {
			@Override
			public void onDistanceChanged() {
				updateDistanceText();
			}
		});
		backButton.setOnClickListener(view -> handleKeyEvent(KeyEvent.KEYCODE_BACK, null));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				locator.undoMeasurePoint();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				locator.clearMeasurePoints();
			}
		});

		// Draws the opposite format, then flips and saves useDms, so the next launch starts in the
		// format last shown.
		final View.OnClickListener dmsToggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateLngLatText(!useDms);
				useDms = !useDms;
				settings.put(preferenceKey, useDms);
			}
		};

		lngLatText.setOnClickListener(dmsToggleListener);
		// Copies the coordinate text exactly as displayed, in whichever format is current; the
		// long press is consumed so it does not also toggle the format.
		lngLatText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipBoard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipBoard != null) {
					clipBoard.setPrimaryClip(ClipData.newPlainText(null, lngLatText.getText()));
					ToastUtils.show(getContext(), "经纬度复制成功");
				}
				return true;
			}
		});
	}

	private void updateDistanceText() {
		double distance = locator.getMeasuredDistance();
		distanceText.setText(formatDistance(distance));
	}

	/**
	 * Values strictly above 1000 m are shown in kilometres with two decimals. For example, 1500
	 * becomes "1.50 公里", while 1000 stays "1000.00 米".
	 */
	private String formatDistance(double distance) {
		boolean longDistance = distance > 1000;
		return String.format(longDistance ? "%.2f 公里" : "%.2f 米", longDistance ? distance / 1000 : distance);
	}

	/**
	 * Saves the current fix as a type-3 record owned by the local device address. Focusing the
	 * name field clears any prefilled text, and an empty name falls back to the field's hint.
	 */
	public void showMarkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("输入位置名称");
		View item = View.inflate(activity, R.layout.layout_mark_location, null);
		final EditText nameInput = (EditText) item.findViewById(R.id.et_mark_name);
		final EditText remarkInput = (EditText) item.findViewById(R.id.et_mark_remark);
		nameInput.clearFocus();
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View anchor, boolean hasFocus) {
				if(hasFocus) {
					nameInput.setText("");
				}
			}
		});
		nameInput.setSelection(nameInput.getText().length());
		builder.setView(item);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nameString = nameInput.getText().toString();
				String typeString = TextUtils.isEmpty(nameString)? nameInput.getHint().toString() : nameString;
				String remarkString = remarkInput.getText().toString();
				// The local address is turned into text with String.valueOf, and DateUtils.now()
				// supplies both time fields of the record.
				LocationRecord marked = new LocationRecord(String.valueOf(CtcService.deviceInfo.localAddress),
					typeString, 3, DateUtils.now(),
					app.currentLocation.longitude, app.currentLocation.latitude, remarkString, DateUtils.now());
				ConversationDao conversationDao = new ConversationDao(activity);
				conversationDao.insertLocation(marked);
				Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
			}
		});
		builder.show();
	}

	/**
	 * Starts the offline map screen without expecting a result.
	 */
	protected void openOfflineMap() {
		Intent offlineMapIntent = new Intent(activity, OfflineMapManagerActivity.class);
		startActivity(offlineMapIntent);
	}

	/**
	 * The result handling in onActivityResult switches on the resultCode that the opened screen
	 * returns, not on the request codes passed here.
	 */
	protected void openHistoryCall() {
		Intent historyCallIntent = new Intent(activity, HistoryCallLocationRecordActivity.class);
		startActivityForResult(historyCallIntent, 0);
	}

	protected void openMarkRecords() {
		Intent markRecordsIntent = new Intent(activity, MarkRecordActivity.class);
		startActivityForResult(markRecordsIntent, 1);
	}

	protected void openReceivedRecords(int type) {
		Intent receivedRecordsIntent = new Intent(activity, ReceivedLocationRecordActivity.class);
		receivedRecordsIntent.putExtra("locationType", type);
		startActivityForResult(receivedRecordsIntent, 3);
	}

	private void openTrackRecords() {
		Intent trackRecordsIntent = new Intent(activity, TrackRecordActivity.class);
		startActivityForResult(trackRecordsIntent, 4);
	}

	private void clearNaviRoute() {
		locator.clearNaviRoute();
		naviLayout.setVisibility(View.GONE);
	}

	/**
	 * 向某个号码发送当前位置的报位消息
	 * 
	 * @param number
	 *            手机号码或北斗号
	 */
	protected void sendLocation(String number) {
		// Sends the current fix. A number accepted by isMobileNumber is parsed as a long for the
		// mobile report; any other number goes to the Beidou report. Both calls pass the same
		// leading argument 2.
		GeoPoint location = app.currentLocation;
		if (ContactNameResolver.isMobileNumber(number)) {
			long deviceId = Long.parseLong(number);
			CtcService.instance.protocol.sendLocationReportToMobile(2, deviceId, location.longitude, location.latitude,
				location.speed, location.altitude, location.direction);
		} else {
			// Any other number reaching here is a Beidou number of at most 7 digits, so it fits
			// an int.
			int beidouNumber = Integer.parseInt(number);
			CtcService.instance.protocol.sendLocationReportToBeidou(2, beidouNumber, location.longitude, location.latitude,
				location.speed, location.altitude, location.direction);
			System.out.println("发送位置报到" + beidouNumber + ":" + location.latitude + "," + location.longitude);
		}
		Toast.makeText(activity, "发送位置报告", Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("RestrictedApi")
	private void showReportDialog() {
		// The input takes digits only, up to 11 of them. The contact picker is started with
		// contacts_type 0 and request code 2, and its result fills contactAddress.
		AlertDialogBuilder builder = new AlertDialogBuilder(activity, true);
		builder.setTitle("报位");
		builder.setMessage("输入目标北斗号或手机号");
		View item = View.inflate(activity, R.layout.layout_edittext_image, null);
		contactAddress = item.findViewById(R.id.contact_address);
		contactAddress.setInputType(InputType.TYPE_CLASS_NUMBER);
		contactAddress.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		contactAddress.setSelection(contactAddress.getText().length());
		item.findViewById(R.id.btn_select_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
				pick.putExtra("contacts_type", 0);
				startActivityForResult(pick, 2);
			}
		});

		builder.setViewWithPadding(item, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
		builder.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no connection, checkConnection(true) returns false and the click does
				// nothing further.
				if(!CtcService.checkConnection(true)) {
					return;
				}
				String number = contactAddress.getText().toString();
				// 检查定位是否有效
				if(!app.isLocationValid()) {
					Toast.makeText(activity, "位置无效，请先定位", Toast.LENGTH_SHORT).show();
				} else if (!ContactNameResolver.isPhoneNumber(number)) {
					Toast.makeText(activity, "请填写正确的号码", Toast.LENGTH_LONG).show();
				} else {
					sendLocation(number);
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	@SuppressLint("RestrictedApi")
	private void showShareDialog() {
		// Sends a share request for the chosen number of hours to a mobile number and records in
		// settings that sharing is on.
		AlertDialogBuilder builder = new AlertDialogBuilder(activity, true);
		builder.setTitleRes(R.string.share_location);
		builder.setMessageRes(R.string.share_location_tip);
		View item = View.inflate(activity, R.layout.layout_share_location, null);
		contactAddress = item.findViewById(R.id.contact_address);
		contactAddress.setInputType(InputType.TYPE_CLASS_NUMBER);
		contactAddress.setHint(R.string.hint_input_mobile);
		contactAddress.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		contactAddress.setSelection(contactAddress.getText().length());

		item.findViewById(R.id.btn_select_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
				pick.putExtra("contacts_type", 2);
				startActivityForResult(pick, 2);
			}
		});
		builder.setViewWithPadding(item, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
		builder.setNegativeButtonRes(R.string.cancel, (dialog, which) -> dialog.cancel());
		builder.setPositiveButtonRes(R.string.confirm, (dialog, which) -> {
			if(!CtcService.checkConnection(true)) {
				return;
			}
			String number = contactAddress.getText().toString();
			// Only emptiness is checked here; the digit-only input type and the 11-character limit
			// are what let Long.parseLong accept the text.
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(activity, R.string.input_right_mobile_please, Toast.LENGTH_LONG).show();
				return;
			}
			RadioGroup optionRadioGroup = item.findViewById(R.id.radioGroup_time);
			int radio_choice = optionRadioGroup.getCheckedRadioButtonId();
			// With no radio button checked, getCheckedRadioButtonId gives -1 and the share lasts 1
			// hour.
			int hours = hoursFromRadio(radio_choice);
			long mobile = Long.parseLong(number);
			CtcService.instance.protocol.shareLocation(mobile, hours);
			settings.setSharingLocation(true);
			dialog.dismiss();
		});
		builder.show();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null) {
			return;
		}
		switch(resultCode) {
		case 0: {
			final LocationRecord location = (LocationRecord) data.getSerializableExtra("location");
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showLocationMarker(location);
					moveToCoordinate(location.latitude, location.longitude);
				}
			}, 100);
			break;
		}
		case 1: {
			final ArrayList<LocationRecord> locations = (ArrayList<LocationRecord>) data.getSerializableExtra("locations");
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showLocations(locations);
				}
			}, 100);
			break;
		}
		case 2: {
			final ArrayList<ContactItem> contactItems = (ArrayList<ContactItem>) data.getSerializableExtra("picked_contacts");
			// Only the first picked contact is used; an empty number leaves the field unchanged.
			String number = contactItems.get(0).number;
			if (!TextUtils.isEmpty(number)) {
				contactAddress.setText(number);
				contactAddress.setSelection(contactAddress.length());
			}
			break;
		}
		case 4:
			TrackRecord trackRecord = (TrackRecord) data.getSerializableExtra("track");
			locator.drawTrack(trackRecord);
		default:
			break;
		}
	}

	private void showLocations(ArrayList<LocationRecord> locations) {
		for(int i = 0; i< locations.size(); i++) {
			LocationRecord locationRecord = locations.get(i);
			showLocationMarker(locationRecord);
		}
	}

	/**
	 * Type 4 records get the SOS icon and all other types the default pin; both are added with the
	 * same flags.
	 */
	private void showLocationMarker(LocationRecord location) {
		if(location.type == 4) {
			locator.addLocationMarker(location, R.drawable.icon_sos, true, false);
		} else {
			locator.addLocationMarker(location, R.drawable.icon_gcoding, true, false);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. The contact picker here is started
	 * without a contacts_type extra.
	 */
	protected void showCallOthersDialog() {
		AlertDialogBuilder builder = new AlertDialogBuilder(activity, true);
		builder.setTitleRes(R.string.call_others_location);
		builder.setMessage("输入北斗号或与北斗绑定的手机号");
		View item = View.inflate(activity, R.layout.call_location, null);
		contactAddress = item.findViewById(R.id.contact_address);
		contactAddress.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		final EditText frequencyInput = (EditText) item.findViewById(R.id.frequence);
		item.findViewById(R.id.btn_select_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
				startActivityForResult(pick, 2);
			}
		});

		builder.setView(item);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!CtcService.checkConnection(true)) {
					return;
				}
				targetNumber = contactAddress.getText().toString();
				// 号码需为北斗号或手机号
				if (!SendMsgActivity.isInvalidNumber(targetNumber) && (ContactNameResolver.isBeidouNumber(targetNumber)
					|| ContactNameResolver.isMobileNumber(targetNumber)
					|| targetNumber.matches("88888[1-9]\\d{5}"))) {
					String frequence = frequencyInput.getText().toString();
					// An empty frequency means 0, which sends a single request and leaves
					// callingOthers false, so the button keeps its label.
					int f = TextUtils.isEmpty(frequence) ? 0 : Integer.parseInt(frequence);
					callingOthers = f != 0;
					requestOthersLocation(targetNumber, f);
					if(callingOthers) {
						callOthersButton.setText("停止调位");
					}
					dialog.dismiss();
				} else {
					Toast.makeText(activity, "请填写正确的北斗号或手机号", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	

	// 发送定位请求
	protected void requestOthersLocation(String number, int frequency) {
		CtcService.instance.protocol.requestOthersLocation(number, frequency);
	}

	// 发送取消定位请求
	protected void cancelOthersLocation(String number) {
		CtcService.instance.protocol.cancelOthersLocation(number);
	}

	// 按所选定位方式发起定位
	public void startLocating() {
		// Without a connection nothing is sent and locateRequested stays unchanged.
		if(!CtcService.checkConnection(true)) {
			return;
		}
		locateRequested = true;
		// GPS mode asks the device with requestPosition(3) and centers on the last known fix at
		// once. Other modes use the Beidou locator, which is gated by the locate button's tag.
		if(locateMode.equals(getString(R.string.location_mode_gps))) {
			CtcService.instance.protocol.requestPosition(3);
			Toast.makeText(activity, "正在定位…", Toast.LENGTH_SHORT).show();
			centerOnMyLocation();
		} else {
			// 按钮启用表示可以请求定位
			boolean enabled = myLocationButton.getTag() == null;
			if(enabled) {
				app.beidouLocator.requestLocation();
				Toast.makeText(activity, "正在定位…", Toast.LENGTH_SHORT).show();
				waitingLocate = true;
			} else {
				Toast.makeText(activity, "请等待下个频度", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * After a Beidou fix, the panel shows this screen's mode label for 60 seconds and then returns
	 * to the application's label. Any other mode switches back at once.
	 */
	private void updateLocateMode() {
		if(locateMode.equals(getString(R.string.location_mode_bd))) {
			useDeviceMode = false;
			myLocationButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					useDeviceMode = true;
				}
			}, 60000);
		} else {
			useDeviceMode = true;
		}
	}

	/**
	 * Clearing firstLocate stops the next GPS fix from pulling the map away from the SOS marker.
	 */
	private void showSosLocation(LocationRecord location) {
		firstLocate = false;
		locator.addLocationMarker(location, R.drawable.icon_sos, true, true);
		locator.focusLocation(location);
	}

	private void showOthersLocation(LocationRecord location) {
		firstLocate = false;
		// Copies the received record as type 2 with an empty name and remark and the receive time
		// as its second time stamp, then focuses on the original record.
		LocationRecord locationRecord = new LocationRecord(location.number, "",
			2, location.time, location.longitude, location.latitude, "", DateUtils.now());
		locator.addLocationMarker(locationRecord, R.drawable.icon_gcoding, true, true);
		locator.focusLocation(location);
	}

	@Override
	public void onPause() {
		super.onPause();
		locator.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		locator.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * The locator and offline map are released first. A null mapView makes any late location
	 * callback skip the map, and clearing the application listener stops further callbacks.
	 */
	@Override
	public void onDestroy() {
		locator.onDestroy();
		if(offlineMap != null) {
			offlineMap.destroy();
		}
		mapView = null;
		offlineMap = null;
		app.setLocationListener(null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private String getCallOthersLabel() {
		return getString(callingOthers ? R.string.stop_call_others_location : R.string.call_others_location);
	}

	@Override
	protected void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("android.intent.vechicle.action.update_gps".equals(action)) {
			if(app.isLocationValid()) {
				locationData = app.getMyLocationData();
				locationListener.onLocationChanged(locationData);
			}
		} else if("receive_others_location".equals(action)) {
			showOthersLocation((LocationRecord) intent.getSerializableExtra("location_info"));
		} else if("receive_sos_location".equals(action)) {
			showSosLocation((LocationRecord) intent.getSerializableExtra("location_info_sos"));
		} else if("receive_navi_route".equals(action)) {
			System.out.println("接收到导航路线广播！！！");
			ArrayList naviPoints = (ArrayList) intent.getExtras().getSerializable("NaviPoints");
			locator.showNaviRoute(naviPoints);
		} else if("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(action)) {
			// Each countdown tick disables the request buttons and blocks Beidou locating; a time
			// of 0, which is also the value when the extra is missing, re-enables them and
			// restores their labels.
			int time = intent.getIntExtra("time", 0);
			callOthersButton.setEnabled(false);
			reportButton.setEnabled(false);
			shareButton.setEnabled(false);
			myLocationButton.setTag(false);
			if(time == 0) {
				callOthersButton.setText(getCallOthersLabel());
				callOthersButton.setEnabled(true);
				reportButton.setText(getString(R.string.report_location));
				reportButton.setEnabled(true);
				shareButton.setEnabled(true);
				myLocationButton.setTag(null);
			}
		}
	}

	@Override
	public IntentFilter getIntentFilter() {
		// The actions here must match the branches in onReceive, or those broadcasts are never
		// delivered to this fragment.
		IntentFilter filter = new IntentFilter();
		filter.addAction("receive_others_location");
		filter.addAction("receive_sos_location");
		filter.addAction("receive_navi_route");
		filter.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
		filter.addAction("android.intent.vechicle.action.update_gps");
		return filter;
	}

	/**
	 * Consumes the back key only in measuring mode: it leaves the mode, drops all points and
	 * restores the normal bar. In every other case it returns false, so the caller handles the
	 * key.
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && locator.isMeasureMode()) {
			locator.setMeasureMode(false);
			locator.clearMeasurePoints();
			distanceLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	int lastClickedId = 0;

	private TextView locateModeText;
	private TextView locateTimeText;
	private TextView distanceText;
	private TextView directionText;
	private TextView speedText;
	private TextView lngLatText;
	private TextView distanceToDestText;
	private TextView altitudeText;
	private Button markButton;

	/**
	 * Preselects the entry equal to locateMode, or the first entry when none match. Tapping an
	 * entry changes locateMode at once, and confirming starts a fix in that mode.
	 */
	private void showLocateModeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("定位方式");
		final String[] modes = resources.getStringArray(R.array.entry_values_location_mode);
		int checkedItem = 0;
		for(int i = 0; i< modes.length; i++) {
			if(locateMode.equals(modes[i])) {
				checkedItem = i;
				break;
			}
		}

		builder.setSingleChoiceItems(modes, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				locateMode = modes[which];
			}
		});

		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocationFragment.this.startLocating();
			}
		});
		builder.show();
	}

	/**
	 * Called once the map is ready. It places the argument record when its type is 4 (SOS) or 2
	 * (received position) and ignores other types. It then draws every saved track, and finally
	 * the argument track, once.
	 */
	@Override
	public void onMapLoaded() {
		resetState();
		if (locationInfo != null) {
			switch (locationInfo.type) {
			case 4:
				showSosLocation(locationInfo);
				break;
			case 2:
				showOthersLocation(locationInfo);
				break;
			}
		}

		ConversationDao conversationDao = new ConversationDao(activity);
		ArrayList<TrackRecord> records = conversationDao.queryTracks();
		for(TrackRecord record : records) {
			locator.drawTrack(record);
		}

		if(trackInfo != null) {
			addTrack(trackInfo);
			trackInfo = null;
		}
	}

	/**
	 * The null check covers calls made before onCreateView has created the locator.
	 */
	public void addTrack(TrackRecord trackRecord) {
		if(locator != null) locator.drawTrack(trackRecord);
	}

	@Override
	public void onPermissionDenied(int code) {

	}

	/**
	 * Imports offline map data and logs the result. The tip offering the offline map manager
	 * appears only when no offline map info exists and the user has not suppressed it.
	 */
	@Override
	public void onPermissionGranted(int code) {
		Log.d("OfflineDemo", String.valueOf(offlineMap.importOfflineData()));
		boolean alertSuppressed = settings.getBoolean("no_more_show_offline_tip", false);
		ArrayList<MKOLUpdateElement> updateInfo = offlineMap.getAllUpdateInfo();
		if(updateInfo == null && !alertSuppressed) {
			showOfflineTip();
		}
	}

	/**
	 * PermissionHelper turns the system result into a call to onPermissionGranted or
	 * onPermissionDenied on this fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Zooms close (level 17) on the user and shows the navigation bar with the remaining distance.
	 */
	@Override
	public void onNaviRouteShown(double distanceToDest) {
		moveToMyLocation(17);
		naviLayout.setVisibility(View.VISIBLE);
		showDestinationDistance(distanceToDest);
	}

	/**
	 * Uses formatDistance, so 2345 m is shown as "2.35 公里".
	 */
	private void showDestinationDistance(double distanceToDest) {
		distanceToDestText.setText(String.format("距离目的地：%s", formatDistance(distanceToDest)));
	}

	/**
	 * Maps the checked radio id to a share duration of 5, 10 or 24 hours; any other id, including
	 * none checked, gives 1 hour.
	 */
	private int hoursFromRadio(int radio_choice) {
		switch(radio_choice) {
			case R.id.radio_five_hours:
				return 5;
			case R.id.radio_ten_hours:
				return 10;
			case R.id.radio_one_day:
				return 24;
		}
		return 1;
	}

	private void resetState() {
	}
}
