package fr.mivaza.rtkmanager;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Un plantage est noté dans files/plantage.txt (lu par RtkGnss.lastCrash), puis suit son cours.
        final File plantage = new File(getFilesDir(), "plantage.txt");
        final Thread.UncaughtExceptionHandler avant = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try (PrintWriter w = new PrintWriter(new FileWriter(plantage))) {
                w.println("Plantage dans « " + thread.getName() + " » :");
                e.printStackTrace(w);
            } catch (Exception ignored) {}
            if (avant != null) avant.uncaughtException(thread, e);
        });
        registerPlugin(RtkGnssPlugin.class);
        registerPlugin(RtkFilesPlugin.class);
        registerPlugin(RtkBoxPlugin.class);
        registerPlugin(RtkSupportPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // La mise à jour posée par prepareUpdate s'installe à la fermeture.
        SelfUpdate.applyIfWaiting(getApplicationContext());
        super.onDestroy();
    }
}
