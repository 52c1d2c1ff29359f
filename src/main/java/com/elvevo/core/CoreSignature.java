package com.elvevo.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CoreSignature {

    private ArrayList<Float> sigX = new ArrayList<Float>();
    private ArrayList<Float> sigY = new ArrayList<Float>();

    private float mX, mY;
    private static final float TOLERANCE = 5;

    protected String signature;

    private Sale sale;

    public CoreSignature() {
    }

    /**
     * Clear signature
     */
    public void clearSignature() {
        signature = null;
        sigX.clear();
        sigY.clear();
        mX = 0;
        mY = 0;
    }

    /**
     * Add a zero X and Y pair to the arrays on touch up
     */
    public void upTouch() {
        // A (0, 0) pair marks the end of a stroke; encodeSignature relies on zero meaning pen-up.
        sigX.add(0.0f);
        sigY.add(0.0f);
    }

    /**
     * Add new x and y to arrays on each touch start
     * @param x Touch position X
     * @param y Touch position Y
     */
    public void startTouch(float x, float y) {
        mX = x;
        mY = y;
        sigX.add(mX);
        sigY.add(mY);
    }

    /**
     * Add new x and y to arrays on each touch move
     * @param x Touch position X
     * @param y Touch position Y
     */
    public void moveTouch(float x, float y) {
        // A move is recorded only once X or Y changes by at least TOLERANCE (5) from the last kept
        // point, which thins out jitter.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOLERANCE || dy >= TOLERANCE) {
            mX = x;
            mY = y;
            sigX.add(mX);
            sigY.add(mY);
        }
    }

    /**
     * Saved coordinates are scaled to a 240 x 80 area <p>
     * Having done that all X & Y coordinates are pairwise converted into base28 digits <p>
     */
    void encodeSignature() {
        // With no points the signature stays null, and submitSignature then raises
        // ERROR_SIGNATURE_NULL.
        if (sigX.size() == 0 || sigY.size() == 0) return;

        String base28 = "";
        final int maxX = 240;
        final int maxY = maxX / 3;
        final float minX = minNonZero(sigX);
        final float minY = minNonZero(sigY);
        // The maximum coordinate, not max minus min, is used as the range, so the offset by min
        // only shrinks the scaled extent and never pushes it past the target area.
        final float rangeX = Collections.max(sigX);
        final float rangeY = Collections.max(sigY);
        // The scale fits the signature into 240 x 80 while keeping its aspect ratio, e.g. with max
        // X 480 and max Y 100 the scale is 240/480 = 0.5, since 100 <= 160.
        final float scale = (rangeY <= (rangeX / 3)) ? (maxX / rangeX) : (maxY / rangeY);

        for (int i = 0; i < sigX.size(); i++) {
            float x = sigX.get(i);
            float y = sigY.get(i);
            // Zero coordinates are pen-up markers from upTouch, so they skip scaling and stay 0 in
            // the encoded string.
            if (sigX.get(i) != 0) x = (x - minX) * scale;
            if (sigY.get(i) != 0) y = (y - minY) * scale;
            // Each coordinate becomes at least two base-28 digits, so a value of 5 encodes as
            // "05"; values of 784 or more yield three digits, and the string then has no fixed
            // width per value.
            base28 = base28 + toBase28((int) x) + toBase28((int) y);
        }

        setSignature(base28);
    }

    private String toBase28(int value) {
        String digits = Integer.toString(value, 28);
        if (digits.length() == 1) digits = "0" + digits;
        return digits;
    }

    private float minNonZero(ArrayList<Float> input) {
        // When every value is zero or at least 1000 the minimum is 1000, so a coordinate above
        // 1000 still gets offset by 1000.
        float min = 1000;
        for (int i = 0; i < input.size(); i++) {
            if (input.get(i) != 0 && input.get(i) < min) min = input.get(i);
        }
        return min;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Encode the signature, build map with X and Y arrays then dispatch Signature Completed event
     */
    public void submitSignature() {
        // Nothing is encoded or sent without a sale set first, so calling this before setSale is a
        // silent no-op.
        if (sale != null) {
            encodeSignature();
            if (this.signature != null) {
                Sale sale = getSale();
                HashMap<String, Object> signatureMap = new HashMap<String, Object>();
                signatureMap.put("sale", sale);
                signatureMap.put("signature", this.signature);
                // The raw coordinate lists themselves go into the event map, so clearing the
                // signature afterwards also empties the lists held by listeners.
                signatureMap.put("sigX", sigX);
                signatureMap.put("sigY", sigY);
                Dispatcher.getInstance().sendEventWithMap(EventType.SIGNATURE_COMPLETED, signatureMap);
            } else {
                Dispatcher.getInstance().sendEventWithValue(EventType.ERROR_PERM, "error", CoreError.ERROR_SIGNATURE_NULL);
            }
        }
    }

    public boolean checkSignature() {
        return !(sigX.size() == 0 || sigY.size() == 0);
    }

    String getSignature() {
        return signature;
    }

    void setSale(Sale sale) {
        this.sale = sale;
    }

    Sale getSale() {
        return sale;
    }
}
