/*
 * A RecyclerView row that shows a certificate's subject CN, issuer CN and expiry, filled in
 * through GenericAdapterView.onBind. The constructor inflates cert_item into the view itself and
 * caches its child views. It also sizes the row to the screen width minus a density-based margin.
 * When a callback is supplied, a tap passes the last bound certificate to it. The action bar can
 * be shown or hidden on request.
 */
package ir.co.quaberex.dastinemodule.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinelib.X509Certificate2;
import ir.co.quaberex.dastinemodule.R;
import ir.co.quaberex.dastinemodule.util.ParameterizedRunnable;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.bravivik.genericadapter.annotations.GenericAdapterView;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertItem extends RelativeLayout implements GenericAdapterView<X509Certificate2>
{
    TextView tv_subject;
    TextView tv_issuer;
    TextView tv_status;
    TextView tv_valid_date;

    LinearLayout root;

    Context context;

    X509Certificate2 cert;
    ViewGroup parent_viewgroup;

    LinearLayout actionBar;

    ParameterizedRunnable<X509Certificate2> callback;

    /**
     * Uses Date.toString, so the text follows the default time zone and a fixed English pattern
     * rather than the device locale.
     */
    public static String getValidDate(X509Certificate x509Certificate) {
        return x509Certificate.getNotAfter().toString();
    }

    private boolean checkValidityForMonth(Date expDate) {
        return true;
    }

    public String getCn(X509Certificate signerCert) throws CertificateEncodingException {
        X500Name subject = new JcaX509CertificateHolder(signerCert).getSubject();
        // Only the first CN RDN and its first value are shown. Repeated or multi-valued CNs show
        // just that one; a name without a CN is shown whole.
        RDN[] cn = subject.getRDNs(BCStyle.CN);
        return cn.length == 0 ? subject.toString() : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    /**
     * Same rule as getCn, applied to the issuer name.
     */
    public String getIssuer(X509Certificate signerCert) throws CertificateEncodingException {
        X500Name issuer = new JcaX509CertificateHolder(signerCert).getIssuer();
        RDN[] cn = issuer.getRDNs(BCStyle.CN);
        return cn.length == 0 ? issuer.toString() : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    /**
     * With no callback, no click listener is set and taps do nothing.
     */
    public CertItem(Context context) {
        this(context, null);
    }

    public CertItem(Context context,
                    ParameterizedRunnable<X509Certificate2> onItemClicked)
    {
        super(context);
        this.context = context;

        init();

        if (onItemClicked != null) {
            this.callback = onItemClicked;

            setOnClickListener(onClick);
        }
    }

    private void init() {
        // The layout is attached to this view, so the returned view is this CertItem and the
        // layout params below apply to the row itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cert_item, this, true);
        tv_subject = findViewById(R.id.tv_subject);
        tv_issuer = findViewById(R.id.tv_issuer);
        tv_valid_date = findViewById(R.id.tv_valid_date);

        root = findViewById(R.id.root);
        actionBar = findViewById(R.id.action_bar);

        float dp = this.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Density is rounded before scaling. For a 1080 px wide display at density 2.75, the
        // factor becomes 3 and the width is 1080 - 135 = 945 px.
        int width = wm.getDefaultDisplay().getWidth() - Math.round(dp) * 45;

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        Log.wtf("PKI", "init CertItem");
    }

    /**
     * Returns a separate, unattached cert_item view rather than this instance, and records the
     * parent in parent_viewgroup.
     */
    public View onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent_viewgroup = parent;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.cert_item, parent, false);
    }

    /**
     * Set the required data in this function. If a class implements GenericAdapterView, then on
     * the adapter level, this function will always be called with the data.
     *
     * @param data      is the object that is passed to the recyclerView.
     * @param position  is the position of the data object.
     * @param extraData is an extra object you might provide on the Section.
     */
    @Override
    public void onBind(X509Certificate2 data, int position, Object extraData) {
        // A null item returns early, leaving the texts and cert from the previous bind.
        if (data == null) return;

        cert = data;

        // The texts change only when the subject DN is present. An encoding failure stops at that
        // field, so later fields keep their earlier text.
        if (data.getCertificate().getSubjectDN() != null) {
            try {
                tv_subject.setText(getCn(data.getCertificate()));
                if (data.getCertificate().getIssuerDN() != null)
                    tv_issuer.setText(getIssuer(data.getCertificate()));

                if (data.getCertificate().getNotAfter() != null)
                    tv_valid_date.setText(getValidDate(data.getCertificate()));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }

        root.setBackgroundResource(R.drawable.border_cluster);
    }

    /**
     * Sends the most recently bound certificate. It is installed only when a callback was given.
     */
    OnClickListener onClick = cl ->
    {
        callback.run(cert);
        Log.wtf("PKI", "CertItem Onclick certificate");
    };

    public void showActionBar() {
        root = findViewById(R.id.root);

        // VISIBLE and GONE toggle the bar's space in the layout as well as its drawing.
        actionBar.setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        actionBar.setVisibility(View.GONE);
    }
}
