/*
 * Robolectric tests of LocationFragment inside MainActivity. open fakes a bonded terminal, starts
 * CtcService, waits until it reports a connection and swaps in a Protocol that records each
 * request as a short string in sent, so tests compare the sequence of terminal requests. Helpers
 * click views, confirm the latest dialog and advance the main looper by simulated seconds. fix
 * feeds a GPS location through the shadow LocationManager.
 */
package com.ctc.apps.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.location.*;
import android.support.v7.app.AlertDialog;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.db.*;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.model.GeoPoint;
import com.ctc.apps.service.CtcService;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.*;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {
	/**
	 * Package prefix for screen class names and intent actions.
	 */
	private static final String APP = "com.ctc.csmsv2bluetooth.";
	MainActivity main;
	LocationFragment page;
	/**
	 * Entries look like "pos3", "call13800138000/60", "stop13800138000", "share13800138000/5" and
	 * "bd123456".
	 */
	final List<String> sent = new ArrayList<>();

	/** The app with a connected terminal; protocol calls recorded. */
	void open() {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setBondedDevices(Collections.singleton(a.getRemoteDevice("00:11:22:33:44:55")));
		// Static, so it is reset here; a mode chosen in one test would otherwise carry into the
		// next.
		LocationFragment.locateMode = "";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CtcService s = Robolectric.buildService(CtcService.class).create().get();
		while (!CtcService.checkConnection(false)) Thread.yield();
		// Only these five calls are overridden and recorded.
		s.protocol = s.new Protocol() {
			public void requestPosition(int m) { sent.add("pos" + m); }
			public void requestOthersLocation(String n, int f) { sent.add("call" + n + "/" + f); }
			public void cancelOthersLocation(String n) { sent.add("stop" + n); }
			public void shareLocation(long m, int h) { sent.add("share" + m + "/" + h); }
			public void sendLocationReportToBeidou(int t, int n, double a, double b, double c, double d, double e) { sent.add("bd" + n); }
		};
		page = (LocationFragment) main.getSupportFragmentManager().findFragmentByTag("location");
		// One simulated second lets the page's startup work posted to the main looper run.
		idle(1);
	}

	/**
	 * idleFor runs every task due within s simulated seconds; idle(0) runs only those due now.
	 */
	void idle(int s) { shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(s)); }
	BaiduMap map() { return page.mapView.getMap(); }
	AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
	String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }
	void click(int id) { main.findViewById(id).performClick(); idle(0); }
	void ok() { dialog().getButton(BUTTON_POSITIVE).performClick(); idle(0); }
	void type(int id, String s) { ((EditText) dialog().findViewById(id)).setText(s); }
	String started() { return shadowOf(main).getNextStartedActivity().getComponent().getClassName(); }
	/**
	 * Number "13" plus the type and longitude 110, e.g. rec(4, 30) is number "134" at latitude 30.
	 */
	static LocationRecord rec(int type, double lat) { return new LocationRecord("13" + type, "", type, "", 110, lat, "", ""); }

	void menu(int id) {
		click(R.id.btn_more);
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not clicked; its listener is called directly with the chosen item.
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
	}

	void fix(double lat, double lng) {
		// Granted before start, which does nothing without this permission.
		shadowOf(main.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		MyApplication.instance.locationClient.start();
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix reaches LocationClient.onLocationChanged, and from there setLocation and the
		// page.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(0);
	}

	@Test
	public void fixShownAndMapTypeToggled() {
		open();
		fix(39.5, -116.25);
		assertEquals("定位方式：GPS定位", text(R.id.locate_mode));
		// Degrees-minutes-seconds is the default: 39.5 gives 39°30'00.00" and -116.25 gives
		// -116°15'00.00".
		assertEquals("经度：-116°15'00.00\"\n纬度：39°30'00.00\"", text(R.id.lngAndLat));
		assertEquals(39.5, map().getCenter().latitude, 0);
		// A tap switches to decimal degrees and stores that choice.
		click(R.id.lngAndLat);
		assertEquals("经度：-116.250000\n纬度：39.500000", text(R.id.lngAndLat));
		assertFalse(AppPreferences.getInstance(main).getBoolean("locationUseDMS", true));
		// A long press copies exactly the text shown.
		main.findViewById(R.id.lngAndLat).performLongClick();
		ClipData clip = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertEquals(text(R.id.lngAndLat), clip.getItemAt(0).getText().toString());
		click(R.id.toggle_satellite);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map().getMapType());
	}

	@Test
	public void locateByGpsThenBeidouCountDown() {
		open();
		CtcService.config.minReportFrequency = 2;
		click(R.id.btn_my_locatoin);
		// The first confirm uses the default mode and sends pos3; the second picks list item 1 and
		// sends pos1.
		ok();
		click(R.id.btn_my_locatoin);
		ListView modes = dialog().getListView();
		modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
		ok();
		assertEquals("[pos3, pos1]", sent.toString());
		// While the 2-second minimum interval runs, sharing is disabled and a new request only
		// shows a toast.
		assertFalse(main.findViewById(R.id.btn_share_location).isEnabled());
		click(R.id.btn_my_locatoin);
		ok();
		assertEquals("请等待下个频度", ShadowToast.getTextOfLatestToast());
		idle(2);
		assertTrue(main.findViewById(R.id.btn_share_location).isEnabled());
	}

	@Test
	public void shareReportAndCallReachTerminal() {
		open();
		fix(39.5, 116.25);
		click(R.id.btn_share_location);
		// Confirming with no number is refused with a toast and the dialog stays.
		ok();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		dialog().findViewById(R.id.btn_select_contacts).performClick();
		assertEquals(APP + "intent.action.singlepick", shadowOf(main).getNextStartedActivity().getAction());
		ArrayList<ContactItem> picked = new ArrayList<>(Arrays.asList(new ContactItem("13800138000", "甲")));
		// A contact-picker result fills the number, and five hours becomes "/5" in the share
		// request.
		page.onActivityResult(2, 2, new Intent().putExtra("picked_contacts", picked));
		((RadioGroup) dialog().findViewById(R.id.radioGroup_time)).check(R.id.radio_five_hours);
		ok();
		assertFalse(dialog().isShowing());
		click(R.id.btn_report_location);
		type(R.id.contact_address, "12345678901");
		ok();
		// An 11-digit number is refused for a report; "123456" is accepted and sent as "bd123456".
		assertEquals("请填写正确的号码", ShadowToast.getTextOfLatestToast());
		type(R.id.contact_address, "123456");
		ok();
		click(R.id.btn_call_others_location);
		type(R.id.contact_address, "13800138000");
		type(R.id.frequence, "60");
		ok();
		// After a call the button turns into a stop button, and the next click sends the stop.
		assertEquals("停止调位", text(R.id.btn_call_others_location));
		click(R.id.btn_call_others_location);
		assertEquals("[share13800138000/5, bd123456, call13800138000/60, stop13800138000]", sent.toString());
	}

	@Test
	public void markStoredAsType3() {
		open();
		fix(39.5, 116.25);
		click(R.id.btn_marking);
		type(R.id.et_mark_remark, "r1");
		ok();
		LocationRecord r = new ConversationDao(main).queryLocations(3, 0).get(0);
		// The mark is saved under the name 标记点 with the typed remark and the latitude of the
		// current fix.
		assertEquals("标记点/r1/39.5", r.name + "/" + r.remark + "/" + r.latitude);
	}

	@Test
	public void moreMenuScreensResultsAndMeasuring() {
		open();
		int[] items = {R.id.action_mark, R.id.action_report_location, R.id.action_sos_records, R.id.action_history_call,
				R.id.action_track_records, R.id.action_offline};
		// Menu items map one to one to screens; the report and SOS record items both open
		// ReceivedLocationRecordActivity.
		String[] screens = "MarkRecord ReceivedLocationRecord ReceivedLocationRecord HistoryCallLocationRecord TrackRecord OfflineMapManager".split(" ");
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			assertEquals(APP + screens[i] + "Activity", started());
		}
		// A location result centres the map on latitude 30 and marks the type-4 record with the
		// SOS icon; the track result adds a one-point line as the first overlay.
		page.onActivityResult(0, 0, new Intent().putExtra("location", rec(4, 30)));
		TrackRecord t = new TrackRecord();
		t.points.add(new GeoPoint(110, 30));
		page.onActivityResult(4, 4, new Intent().putExtra("track", t));
		idle(1);
		assertEquals(30, map().getCenter().latitude, 0);
		assertEquals(1, map().overlays.get(0).points.size());
		assertEquals(R.drawable.icon_sos, map().overlays.get(1).icon);

		menu(R.id.action_distance);
		// 39,116 to 40,116 is 1° of latitude, 6371 × π / 180 = 111.19 km; 40,116 to 40,117 adds
		// about 85.18 km at that latitude, 196.37 in all.
		for (LatLng p : new LatLng[] {new LatLng(39, 116), new LatLng(40, 116), new LatLng(40, 117)}) map().performClick(p);
		assertEquals("196.37 公里", text(R.id.tv_distance)); // haversine, R = 6371 km
		click(R.id.btn_cancel);
		// Cancel drops the last point, leaving the first leg only; clear then resets the reading
		// to metres.
		assertEquals("111.19 公里", text(R.id.tv_distance));
		click(R.id.btn_clear);
		assertEquals("0.00 米", text(R.id.tv_distance));
		click(R.id.btn_back);
		assertTrue(main.findViewById(R.id.layout_normal).isShown());
	}

	@Test
	public void broadcastsShowLocationsAndRoute() {
		open();
		fix(39.5, 116.25);
		// A location from another user centres the map on it.
		main.sendBroadcast(new Intent("receive_others_location").putExtra("location_info", rec(2, 31)));
		idle(0);
		assertEquals(31, map().getCenter().latitude, 0);
		ArrayList<GeoPoint> route = new ArrayList<>(Arrays.asList(new GeoPoint(116.25, 39.5), new GeoPoint(116.25, 40.5)));
		main.sendBroadcast(new Intent("receive_navi_route").putExtra("NaviPoints", route));
		idle(0);
		// The route runs 1° of latitude north along one meridian from the fix at its start, 111.19
		// km.
		assertEquals("距离目的地：111.19 公里", text(R.id.tv_distance_to_dest));
		click(R.id.btn_clearNaviRoute);
		assertFalse(main.findViewById(R.id.layout_navi).isShown());
	}

	@Test
	public void openingDrawsPendingReportsAndTracks() {
		ConversationDao dao = new ConversationDao(RuntimeEnvironment.getApplication());
		// Three type-2 reports at latitudes 31, 32 and 33, with two marked pending below.
		for (int i = 1; i <= 3; i++) dao.insertLocation(rec(2, 30 + i));
		RuntimeEnvironment.getApplication().openOrCreateDatabase("csms.db", 0, null)
				.execSQL("INSERT INTO tracks(name, time, points) VALUES(?, ?, ?)", new Object[] {"t", "", "110,30;111,31"});
		CtcService.pendingLocationCount = 2;
		open();
		// One track line plus the two newest reports; the map centres on the newest, at 33.
		assertEquals(3, map().overlays.size());
		assertEquals(2, map().overlays.get(0).points.size());
		assertEquals(33, map().getCenter().latitude, 0);
	}

	@Test
	public void offlineTipOpensManager() {
		// The offline-map tip shows on opening here; ticking the box and confirming opens the
		// manager and saves the choice.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		open();
		((CheckBox) dialog().findViewById(R.id.checkbox_not_show)).setChecked(true);
		ok();
		assertEquals(APP + "OfflineMapManagerActivity", started());
		assertTrue(AppPreferences.getInstance(main).getBoolean("no_more_show_offline_tip", false));
	}
}
