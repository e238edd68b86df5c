// Stand-in for the QMUI library's dialog (com.qmuiteam.qmui.widget.dialog): one button of a dialog.
package com.qmuiteam.qmui.widget.dialog;

public class QMUIDialogAction {

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    final String text;
    final ActionListener listener;

    public QMUIDialogAction(String text, ActionListener listener) {
        this.text = text;
        this.listener = listener;
    }
}
