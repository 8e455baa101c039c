/*
 * Fills a storage usage bar with a total in GB and a percentage used, for either local external
 * storage or the remote account. The local branch computes the figures at once from App's memory
 * helpers. The remote branch asks Account to load its figures and draws from a callback. Both
 * branches turn used over total into a fraction, cap it at 1 and pass the total and the percentage
 * to setProgress.
 */
package zalnedex.ucloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import zalnedex.ucloud.model.Account;

public class StorageProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.custom_progress_bar_view, container, false);
        return rootView;
    }

    /**
     * Storage is read here rather than in onCreateView because setProgress looks up views through
     * getView, which is only set once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getStorageData();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Callers pass the total storage in MB as availableSpaceMb; 16000 shows "16.0 GB", and a 42.6
     * percent value sets the bar to 43 and the label to "42.60% " plus the used string.
     */
    private void setProgress(Double availableSpaceMb, Double progressPercent) {
        TextView percentUsed;
        TextView availableSpace;
        ProgressBar progressBar;

        availableSpace = (TextView) getView().findViewById(R.id.custom_progress_text_available_space);
        availableSpace.setText(String.format("%.1f GB", availableSpaceMb/1000));
        progressBar = (ProgressBar) getView().findViewById(R.id.custom_progress_bar);
        progressBar.setProgress((int) Math.round(progressPercent));
        percentUsed = (TextView) getView().findViewById(R.id.custom_progress_text_percentage_used);
        String percentStr = String.format("%.2f%% %s", progressPercent, App.getInstance().getResources().getString(R.string.used));
        percentUsed.setText(percentStr);
    }

    private void getStorageData() {
        if( App.State.storage.get() == App.State.Storage.LOCAL ) {
            // Bytes become MB by dividing by 1024 twice, e.g. 8589934592 bytes gives 8192.0.
            Double storageMB = App.getTotalExternalMemorySize().doubleValue() / 1024.0 / 1024.0;
            Double storageMBUsed = (App.getTotalExternalMemorySize().doubleValue() - App.getAvailableExternalMemorySize().doubleValue()) / 1024.0 / 1024.0;
            Double storageSpaceFloat = storageMBUsed / storageMB;
            // Only a fraction above 1 is capped; a negative one is passed through unchanged.
            if (1.0 - storageSpaceFloat < 0)
                storageSpaceFloat = 1.0;
            setProgress(storageMB, storageSpaceFloat * 100);
        } else {
            // Account calls StorageDataRunnable back once its storage figures have loaded.
            Account.getInstance().loadStorageData(getActivity(), new StorageDataRunnable());
        }
    }

    private class StorageDataRunnable implements Runnable {
        public void run() {
            // Nothing is drawn until both account figures have loaded, nor once the screen has gone.
            if (Account.getInstance().storageMB == null || Account.getInstance().storageKBUsed == null || getView() == null) {
                return;
            }
            double factor = 0.9765544087146809;
            Double storageMB = Account.getInstance().storageMB.doubleValue();
            // The total is divided by 1000 and multiplied by 1024 three times, while the used
            // figure is storageKBUsed times 1000 divided by the fixed factor; the ratio of these
            // two gives the fraction.
            Double storageMBTr = storageMB / 1000 * 1024 * 1024 * 1024;
            Double storageMBUsed = Account.getInstance().storageKBUsed*1000/factor;
            Double storageSpaceFloat = storageMBUsed / storageMBTr;
            if (1.0 - storageSpaceFloat < 0)
                storageSpaceFloat = 1.0;
            setProgress(storageMB, storageSpaceFloat * 100);
        }
    }

}
