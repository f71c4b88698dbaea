/*
 * Pairs the screen's display callbacks with the actions it asks for: loading monthly data, saving
 * a screenshot of a view to a file, and sharing.
 */
package com.galdador.smartplug.energysaving;

import java.io.File;
import java.util.List;

class EnergySavingContract {
    interface View {
        void setProgressIndicator(boolean active);
        void setDataList(List<EnergySavingData> list);
        void shareScreenshot();
        void showNoNetworkDialog();
    }

    interface ActionsListener {
        void loadDataList();
        File storeScreenShot(android.view.View view);
        void openSharingApp();
    }
}
