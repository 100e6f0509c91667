package cat.xoriguer.papers;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cal registrar els plugins propis abans de super.onCreate.
        registerPlugin(XoriguerPont.class);
        registerPlugin(XoriguerMigra.class); // migració del localStorage de l'origen vell
        super.onCreate(savedInstanceState);
        // getBridge() exists only after super.onCreate, so both calls must follow it.
        XoriguerObliga.comprova(this, "papers");
        getBridge().getWebView().setWebChromeClient(new TriaAmbArxius(getBridge()));
    }
}
