/*
 * Plain JUnit tests of pure-Java helpers: AbbListUtil's single choice and deep copies over
 * BaseBean lists and maps, TimeUtil formatting and calendar arithmetic, ColorUtil and TimerUtil
 * output, the exact bytes of BaseTcpRequest frames, and the GlobalData group map. The helpers
 * build beans and groups, hex-encode a request's parse() result, and turn year, month and day into
 * local-midnight milliseconds. The time test changes the default Locale and restores it in
 * finally. The group test clears the singleton's map at both ends and drops its callback at the
 * end, because GlobalData.me() keeps them between tests.
 */
package com.norvezo.bhshare.libs;

import com.norvezo.bhshare.main.model.bean.Group;
import com.norvezo.bhshare.main.model.param.*;
import com.norvezo.bhshare.utils.ByteUtil;
import com.norvezo.bhshare.utils.GlobalData;
import com.norvezo.bhshare.utils.TimerUtil;
import com.norvezo.core.model.bean.BaseBean;
import com.norvezo.core.utils.AbbListUtil;
import com.norvezo.core.utils.ColorUtil;
import com.norvezo.core.utils.TimeUtil;
import com.norvezo.core.utils.TimeUtil.Time;

import org.junit.Test;

import java.util.*;

import static org.junit.Assert.*;

/** Plain-Java libraries: list choice, time, colour, h:m:s, the box frames, the group map. */
public class LibrariesTest {

    @Test
    public void listChoiceSortedFromMapAndDeepCopies() {
        List<BaseBean> list = beans("c", "a", "b");
        // Choosing index 0 and then index 2 leaves only 2 chosen; the position getter returns the
        // chosen index, and -1 when none is chosen.
        AbbListUtil.setChoosePositionOnList(list, 0);
        AbbListUtil.setChoosePositionOnList(list, 2); // single choice: 0 is cleared
        assertEquals(2, AbbListUtil.getChoosePositionOnList(list));
        assertSame(list.get(2), AbbListUtil.getChoosePresetOnList(list));
        AbbListUtil.setChoosePositionOnList(list, 3); // outside: nothing chosen
        assertEquals(-1, AbbListUtil.getChoosePositionOnList(list));
        assertNull(AbbListUtil.getChoosePresetOnList(list));
        // With every bean chosen, the position getter returns the first chosen index, 0.
        AbbListUtil.setAllTrueOnList(list);
        assertEquals(0, AbbListUtil.getChoosePositionOnList(list));

        Map<String, BaseBean> map = new LinkedHashMap<>();
        for (BaseBean b : list) {
            // The map is keyed by chooseContentId and, being a LinkedHashMap, holds c, a, b in
            // that order.
            map.put(b.chooseContentId, b);
        }
        AbbListUtil.setAllFalseOnMap(map);
        List<BaseBean> sorted = beans("old");
        // mapToList drops the list's old entry and fills it in key order, so the result is a, b, c
        // even though the map held c, a, b.
        AbbListUtil.mapToList(sorted, map);
        assertEquals("[a, b, c]", ids(sorted));

        list = beans("a", "b"); // deep copies: independent, the choice travels along
        list.get(1).isChoose = true;
        // Renaming, unchoosing and growing the copy must leave the source untouched; the asserts
        // below check its ids and its choice.
        List<BaseBean> copy = AbbListUtil.deepCopyList(list);
        assertEquals(1, AbbListUtil.getChoosePositionOnList(copy));
        copy.get(0).chooseContentId = "x";
        AbbListUtil.setAllFalseOnList(copy);
        copy.add(new BaseBean());
        assertEquals("[a, b]", ids(list));
        assertTrue(list.get(1).isChoose);
        // deepCopyObj gives an independent bean; the source keeps its default text, which the
        // assert shows is "".
        BaseBean one = AbbListUtil.deepCopyObj(list.get(0));
        one.chooseContentText = "改";
        assertEquals("", list.get(0).chooseContentText);
    }

    @Test
    public void timeFormatsDayMonthArithmeticAndWeek() {
        // Weekday names come from the default locale. CHINA gives the Chinese forms asserted
        // below, and finally puts the previous locale back for other tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            long mar31 = ms(2024, 3, 31);
            assertEquals("2024年03月31日 3月31日", TimeUtil.getTheTime(mar31, Time.YYYY_MM_DD_CN) + " " + TimeUtil.getTheTime(mar31, Time.M_D_CN));
            assertEquals("2024.03", TimeUtil.getTheTime("2024-03-31 14:05", Time.YYYY_MM_DD$HHMM, Time.YYYYDIANMM));

            // Stepping back one month from a 31st clamps to the shorter month's last day, the 29th
            // in a leap year.
            assertEquals("2024-02-29", TimeUtil.getLastMonthTime(mar31, Time.YYYY_MM_DD, -1)); // month's end
            // Stepping back across a year boundary also rolls the year back, both by month and by
            // day.
            assertEquals("2023-12", TimeUtil.getLastMonthTime(ms(2024, 1, 15), Time.YYYY_MM, -1));
            assertEquals("2023-12-31", TimeUtil.getLastDayTime(ms(2024, 1, 1), Time.YYYY_MM_DD, -1));
            assertEquals("2024-02-29 2024-01-01", TimeUtil.getSpecifiedDayBefore("2024-03-01") + " " + TimeUtil.getSpecifiedDayAfter("2023-12-31"));
            assertEquals(29, TimeUtil.getTheMonthDayNum(ms(2024, 2, 10)));
            // From midnight, 47 hours later lands late on the following day. The difference is 1,
            // not 2, so a part day is not rounded up.
            assertEquals(1, TimeUtil.getDayDifference(mar31, mar31 + 47 * 3600000L));

            long wed = ms(2024, 3, 6);
            // getWeek gives the 星期 form and getWeek1 the 周 form for the same Wednesday.
            assertEquals("星期三 周三", TimeUtil.getWeek(wed) + " " + TimeUtil.getWeek1(wed));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void colorAndHoursMinutesSeconds() {
        // Three hundred draws must all be '#' plus six upper-case hex digits; repeating the draw
        // catches short or lower-case output that one sample could miss.
        for (int i = 0; i < 300; i++) {
            assertTrue(ColorUtil.getRandomColor().matches("#[0-9A-F]{6}"));
        }
        // 3725 s is 1 h, 2 min and 5 s. 93601 s is 26 h and 1 s, so hours are not wrapped at 24.
        assertEquals("00:00:00 00:00:59 01:02:05 26:00:01", TimerUtil.getFormatHMS(0) + " " + TimerUtil.getFormatHMS(59)
                + " " + TimerUtil.getFormatHMS(3725) + " " + TimerUtil.getFormatHMS(93601));
    }

    /** As HomeFragment builds them: 05, 2-byte length of marker + value, marker, value. */
    @Test
    public void requestFramesExactBytes() {
        RequestSetDeviceID id = new RequestSetDeviceID();
        id.setHeader();
        id.setBodyId("02:00:0A");
        // Frame layout: 05, then 0009, which counts one marker byte plus the eight bytes of the
        // id, then the marker and the id's bytes.
        assertEquals("05000952" + "30323A30303A3041", hex(id));
        RequestSetDeviceName name = new RequestSetDeviceName();
        name.setHeader();
        name.setBodyName("平板");
        // The name is written as UTF-8: two Chinese characters take six bytes, and with the marker
        // the length is 0007.
        assertEquals("05000750E5B9B3E69DBF", hex(name));
        name.setBodyName(new String(new char[299]).replace('\0', 'n'));
        // 299 characters plus the marker make 300, or 0x012C, so both length bytes are in use.
        assertTrue(hex(name).startsWith("05012C506E")); // length 300 in two bytes
        RequestSetMediaType media = new RequestSetMediaType();
        media.setHeader();
        media.setBodyMediaType();
        // The length is 2: the marker plus a single value byte.
        assertEquals("0500025101", hex(media));
        RequestUpDownScreen screen = new RequestUpDownScreen();
        screen.setHeader();
        screen.setBodyUpAction();
        // The up and down actions are marker-only frames of length 1 that differ only in their
        // last byte.
        assertEquals("05000111", hex(screen));
        screen.setBodyDownAction();
        assertEquals("05000110", hex(screen));
    }

    @Test
    public void groupMapKeyedByIpWithCallback() {
        GlobalData g = GlobalData.me();
        // The singleton's map is cleared first so groups left by other tests do not change the
        // counts.
        g.releaseGroupMap();
        List<Map<String, Group>> told = new ArrayList<>();
        g.setGroupDataCallback(told::add);
        g.setGroupData(group("10.1.0.5", "一组"));
        Group first = g.getGroupMap().get("10.1.0.5");
        g.setGroupData(group("10.1.0.5", "一组改"));
        g.setGroupData(group("10.1.0.6", "二组"));
        // Every setGroupData call notifies, updates included, so three calls give three callbacks.
        assertEquals(3, told.size());
        assertSame(g.getGroupMap(), told.get(2)); // the live map
        assertSame(first, g.getGroupMap().get("10.1.0.5")); // a known ip keeps its group, takes the new name
        assertEquals("一组改", first.getDeviceName());
        g.releaseGroupMap();
        g.setGroupDataCallback(null);
    }

    private static String hex(BaseTcpRequest r) {
        return ByteUtil.bytesToHexString(r.parse());
    }

    private static long ms(int y, int m, int d) {
        // GregorianCalendar months start at 0, hence m - 1; the result is local midnight in the
        // default time zone.
        return new GregorianCalendar(y, m - 1, d).getTimeInMillis();
    }

    private static Group group(String ip, String name) {
        Group g = new Group();
        g.setIp(ip);
        g.setDeviceName(name);
        return g;
    }

    private static List<BaseBean> beans(String... ids) {
        List<BaseBean> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new BaseBean());
            // Each id gets a fresh BaseBean, so beans never share state.
            list.get(list.size() - 1).chooseContentId = id;
        }
        return list;
    }

    private static String ids(List<BaseBean> list) {
        List<String> ids = new ArrayList<>();
        list.forEach(b -> ids.add(b.chooseContentId));
        return ids.toString();
    }
}
