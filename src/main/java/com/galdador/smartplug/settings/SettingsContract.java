/*
 * Declares the two sides of the settings screen: View lists what the screen can display, open or
 * warn about, and ActionsListener lists the loading and user actions the screen forwards,
 * including the electricity price change. Data crosses between them only as these method
 * arguments.
 */
package com.galdador.smartplug.settings;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

/**
 * This specifies the contract between the view and the actions.
 */
class SettingsContract {

    interface View {

        void setProgressIndicator(boolean active);

        void showSettings(SettingsPresenter.SettingsInfo settings);

        void showEventHistory(String deviceId);

        void showCustomerService(String deviceId);

        void showFamilySharing(String ownerId, String ownerName, String deviceId, int memberCount);

        void showAccount(AopIotBeingManagementApi.UserInfo userInfo);

        void showNoNetworkDialog();
    }

    interface ActionsListener {

        void loadSettings();

        void onChangeElectricityPricing(float newPricing);

        void openEventHistory();

        void openContactUs();

        void openHelp();

        void openFamilySharing();

        void openAccount();

    }
}
