package id.telnevio.basmallacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

public class ConnectionTest extends AppTest {
    private String pin() {
        // Returns an empty string when no PIN is stored, which is what the disconnect test
        // expects.
        return phone.app.getSharedPreferences("controller_pair", Context.MODE_PRIVATE).getString("pin", "");
    }

    @Test
    public void connectsWithPinAndDisconnectForgetsIt() {
        connect();
        assertTrue(phone.screen().contains("PUTUSKAN"));
        assertEquals("310031", pin());
        phone.click("PUTUSKAN");
        phone.see("Tidak terhubung ke Basmalla TV");
        assertEquals("", pin());
    }

    @Test
    public void savedAddressIsFoundAgain() {
        connect();
        phone.click("PUTUSKAN");
        phone.click("SAMBUNGKAN");
        // Seven seconds of looper time give the search for the saved address time to answer.
        phone.waitSeconds(7);
        phone.see("Basmalla TV ditemukan");
        phone.click("HUBUNGKAN");
        phone.see("Terhubung ke Basmalla TV (127.0.0.1)");
    }

    private void tryPin(String pin) {
        phone.click("Koneksi Manual");
        phone.type("127.0.0.1");
        phone.click("Lanjut");
        phone.type(pin);
        phone.click("HUBUNGKAN");
    }

    @Test
    public void wrongPinsAreRefusedThenLimited() {
        tryPin("123456");
        phone.see("PIN Tidak Valid");
        phone.click("BATAL");
        // Four more wrong tries make five in all. The sixth, with the right PIN, is then refused
        // as limited.
        for (int i = 0; i < 4; i++) { tryPin("123456"); phone.click("BATAL"); }
        tryPin("310031");
        phone.see("Percobaan PIN Dibatasi");
    }

    @Test
    public void pinMustHaveSixDigits() {
        tryPin("3100");
        assertTrue(phone.screen().contains("PIN tidak valid. Masukkan tepat 6 digit angka."));
        // The four-digit PIN stays on the PIN step; the found dialog is still shown.
        assertTrue(phone.screen().contains("Basmalla TV ditemukan"));
    }

    @Test
    public void manualAddressMustBeIpv4() {
        phone.click("Koneksi Manual");
        phone.type("basmalla.local");
        phone.click("Lanjut");
        phone.see("Alamat IP tidak valid");
    }

    @Test
    public void menuBeforeConnectingAsksForTv() {
        phone.click("Identitas");
        phone.see("Hubungkan Basmalla TV");
        // Only MainActivity is on the stack, so no menu page was started.
        assertEquals(1, phone.stack.size());
    }

    @Test
    public void threeFailedHealthChecksLeaveConnectedState() {
        connect();
        tv.stop();
        tv = null;
        // Twenty seconds of phone time with no TV; by then the connected state must be gone.
        phone.waitSeconds(20);
        assertFalse(phone.screen().contains("PUTUSKAN"));
        assertTrue(phone.screen().contains("SAMBUNGKAN") || phone.screen().contains("MENCARI"));
    }

    @Test
    public void closedHomeShowsNoLaterSearchResult() {
        connect();
        phone.click("PUTUSKAN");
        phone.click("SAMBUNGKAN");
        phone.top().finish();
        phone.waitSeconds(8);
        // After finishing the home screen, settle pops it, so a later search result has nowhere to
        // appear.
        assertTrue(phone.stack.isEmpty());
        assertFalse(phone.screen().contains("Basmalla TV ditemukan"));
    }
}
