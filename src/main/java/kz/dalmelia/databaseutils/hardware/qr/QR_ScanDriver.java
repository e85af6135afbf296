package kz.dalmelia.databaseutils.hardware.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Camera driver for devices without a hardware scanner: start opens QRActivity, whose result comes
 * back through QRCodeListener while the screen is stopped. The code (or error) is kept and handed
 * on in resume, when the screen is back.
 */
public class QR_ScanDriver extends ScanDriver implements QRActivity.QRCodeListener {
    private String code, error;

    public QR_ScanDriver(Context ctx, Activity avt, ScanService srv) {
        super(ctx, avt, srv);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        String c = code, e = error;
        code = error = null;
        if (c != null) onScan(c);
        if (e != null) onError(e);
    }

    @Override
    public void start() {
        QRActivity.setQRCodeListener(this);
        mContext.startActivity(new Intent(mContext, QRActivity.class));
    }

    @Override
    public void onQRCode(String code) {
        this.code = code;
    }

    @Override
    public void onQRError(String error) {
        this.error = error;
    }
}
