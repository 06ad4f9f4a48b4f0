package fr.elvemex.gracieuse;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Charge le script du pont natif seulement sur l'hôte de confiance en HTTPS,
     * une seule fois par page ; le paramètre h change toutes les heures.
     */
    private static final String BRIDGE_LOADER = "(function(){var h=location.hostname;if(location.protocol!=='https:'||h!=='app.example')return;if(window.__gracieuseNativeBridge||document.getElementById('gracieuse-native-bridge'))return;var s=document.createElement('script');s.id='gracieuse-native-bridge';s.src='/native-bridge.js?h='+Math.floor(Date.now()/3600000);(document.head||document.documentElement).appendChild(s);})();";
    private static final int BAR_COLOR = Color.parseColor("#14112B");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which creates the bridge with the plugins registered so
        // far.
        registerPlugin(GracieuseNativePlugin.class);
        super.onCreate(savedInstanceState);

        configureSystemBars();
        configureInsets();

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // Runs after every page load, so each navigation gets the loader again; the loader
                // itself skips pages where the bridge is already present.
                webView.evaluateJavascript(BRIDGE_LOADER, null);
            }
        });
    }

    /**
     * Affichage bord à bord : le fond de la fenêtre prend la couleur des barres
     * système.
     */
    private void configureSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().getDecorView().setBackgroundColor(BAR_COLOR);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Icônes claires sur les barres sombres.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    /**
     * Décale la WebView des barres système, de l'encoche et du clavier.
     */
    private void configureInsets() {
        View parent = (View) bridge.getWebView().getParent();
        parent.setBackgroundColor(BAR_COLOR);
        ViewCompat.setOnApplyWindowInsetsListener(parent, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                bars.left,
                bars.top,
                bars.right,
                Math.max(bars.bottom, keyboard.bottom)
            );
            // Consuming stops the WebView from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces a dispatch so the padding is applied even if insets arrived before the listener
        // was set.
        ViewCompat.requestApplyInsets(parent);
    }
}
