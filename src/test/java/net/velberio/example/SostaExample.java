/*
 * Runs one list, extend, stop, list sequence against the Test environment and prints each outcome,
 * taking its inputs from system properties with defaults. Each service call is asynchronous, so
 * the shared Printer queues one line per reply and print blocks until that line arrives, which
 * keeps the four calls strictly in order. Nothing is asserted; the output is only for reading.
 */
package net.velberio.example;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plusnetworking.Ambiente;

import http.HttpResponse;
import http.ResponseCallback;

import okhttp3.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, playing the app's part: lists a card's parkings, extends one, stops it and lists again,
 * against the Test backend (the stub in stubs/). Run: mvn -q test -Dtest=SostaExample [-Dtessera= -Dguid= -Ddatatermine=]
 */
@RunWith(RobolectricTestRunner.class)
public class SostaExample {

    @Test
    public void run() throws Exception {
        String tessera = System.getProperty("tessera", "0400123456");
        String guid = System.getProperty("guid", "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b01");
        String datatermine = System.getProperty("datatermine", "2026-12-16T11:30:00");
        String vettore = System.getProperty("vettore", "12");
        String rifVendita = System.getProperty("rifvendita", "RV-1001");
        SostaService service = new SostaService(RuntimeEnvironment.getApplication(), Ambiente.Test);

        Printer printer = new Printer();
        service.fetchSosteAttive(tessera, printer);
        printer.print("SosteAttive");
        service.extendParkingTime(tessera, guid, datatermine, vettore, rifVendita, printer);
        printer.print("ProlungaSosta");
        service.stopParking(tessera, guid, vettore, rifVendita, printer);
        printer.print("FineSosta");
        service.fetchSosteAttive(tessera, printer);
        printer.print("SosteAttive");
    }

    /** Prints what getJsonResponseBody gives for each reply, or what it throws. */
    static class Printer extends ResponseCallback {
        /**
         * Capacity one: add throws IllegalStateException if a reply arrives while an earlier line
         * is still queued, so every call must be followed by its print.
         */
        final BlockingQueue<String> lines = new ArrayBlockingQueue<>(1);

        @Override
        public void onResponse(HttpResponse response) {
            try {
                // toString(2) indents with two spaces; an unsuccessful or unparsable reply lands
                // in the catch and is printed as the exception's text.
                lines.add(SostaService.getJsonResponseBody(response).toString(2));
            } catch (Exception e) {
                lines.add(e.toString());
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Overriding this bypasses the base class's null path, so a transport failure prints
            // its IOException instead of reaching getJsonResponseBody.
            lines.add("no reply: " + e);
        }

        void print(String action) throws InterruptedException {
            // After 20 seconds without a reply poll gives null, which prints as "null", and the
            // run goes on.
            System.out.println(action + ": " + lines.poll(20, TimeUnit.SECONDS));
        }
    }
}
