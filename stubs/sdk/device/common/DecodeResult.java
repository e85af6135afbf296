package device.common;

/** Stand-in for Point Mobile's scanner SDK (no scanner device here): the called members only. */
public class DecodeResult {
    public String data = "";

    public DecodeResult recycle() {
        data = "";
        return this;
    }

    @Override
    public String toString() {
        return data;
    }
}
