/*
 * Receives drag and swipe positions from SimpleItemTouchHelperCallback; RVCursorAdapter implements
 * it.
 */
package kz.dalmelia.databaseutils;

interface ItemTouchHelperListener {
    void onMove (int originalPosition,int dragPosition);
    void onSwiped (int position);
}
