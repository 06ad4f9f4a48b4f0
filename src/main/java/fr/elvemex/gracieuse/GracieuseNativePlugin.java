package fr.elvemex.gracieuse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacités natives exposées au WebView : disponibilité de la configuration Firebase
 * et ouverture d'un lien dans le navigateur externe.
 */
@CapacitorPlugin(name = "GracieuseNative")
public class GracieuseNativePlugin extends Plugin {

    @PluginMethod
    public void pushStatus(PluginCall call) {
        // La ressource google_app_id n'existe que si la configuration Firebase
        // a été intégrée à l'application.
        int googleAppId = getContext().getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        JSObject result = new JSObject();
        // getIdentifier returns 0 when no such resource exists, so available is false without the
        // Firebase configuration.
        result.put("available", googleAppId != 0);
        call.resolve(result);
    }

    @PluginMethod
    public void openInBrowser(PluginCall call) {
        String url = call.getString("url");
        Uri uri = url == null ? null : Uri.parse(url);

        // A missing url reaches isTrusted as null and is rejected before any intent is built.
        if (!SiteOrigin.isTrusted(uri)) {
            call.reject("URL refusée");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Aucun navigateur disponible");
        }
    }
}
