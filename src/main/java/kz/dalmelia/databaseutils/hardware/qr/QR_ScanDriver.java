package kz.dalmelia.databaseutils.hardware.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Camera driver for devices without a hardware scanner: start opens QRActivity, whose result comes
 * back through QRCodeListener.
 */
public class QR_ScanDriver extends ScanDriver implements QRActivity.QRCodeListener {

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
    }

    @Override
    public void start() {
        QRActivity.setQRCodeListener(this);
        mContext.startActivity(new Intent(mContext, QRActivity.class));
    }

    @Override
    public void onQRCode(String code) {
        onScan(code);
    }

    @Override
    public void onQRError(String error) {
        onError(error);
    }
}
