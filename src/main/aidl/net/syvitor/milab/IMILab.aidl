// The callback a task app calls back into MILab with.
package net.syvitor.milab;

interface IMILab {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void sendMsg(String msg);
    void pauseMI();
    void resumeMI();
    void insertCustomMsg(String s);
}
