/*
 * Builds a header view bound to a model whose commands switch the app language and restart the
 * host activity, open the host's drawer, or start the remote file explorer in list layout. At
 * construction the model marks exactly one of three language flags from the current app language.
 * The drawer and explorer commands act only when the host is a DrawerActivity.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import minezo.binding.Binder;
import minezo.binding.Command;
import minezo.binding.observables.BooleanObservable;

import zalnedex.ucloud.App.State.Language;
import zalnedex.ucloud.App.State.Layout;
import zalnedex.ucloud.App.State.Storage;
import zalnedex.ucloud.model.BaseBindModel;

public class HeaderFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Binder.InflateResult mainInflateResult = Binder.inflateView(context, R.layout.custom_header_view, null, false);
		// The model keeps the host activity, which its commands cast, restart or launch from.
		Binder.bindView(context, mainInflateResult, new ViewModel(getActivity()));
		return mainInflateResult.rootView;
	}

	private class ViewModel extends BaseBindModel {
		public Command romanianLanguageCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				changeLanguage(Language.RO);
			}
		};
		public Command englishLanguageCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				changeLanguage(Language.EN);
			}
		};

		public Command russianLanguageCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				changeLanguage(Language.RU);
			}
		};

		/**
		 * The constructor sets exactly one of these three to true.
		 */
		public BooleanObservable isRomanian = new BooleanObservable(false);
		public BooleanObservable isRussian = new BooleanObservable(false);
		public BooleanObservable isEnglish = new BooleanObservable(false);

		public Command openDrawer = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				// Does nothing on a host that is not a DrawerActivity; otherwise the drawer opens
				// at once, without closeDrawer's delay.
				if (getActivity() instanceof DrawerActivity) {
					DrawerActivity parentActivity = (DrawerActivity) getActivity();
					parentActivity.getMenuViewModel().openDrawer();
				}
			}
		};

		public Command fileExplorerCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				if (getActivity() instanceof DrawerActivity) {
					// Layout is set globally before the launch so the explorer starts in list
					// layout.
					App.State.layout.set(Layout.LIST);
					App.getInstance().startFileExplorerActivity(getActivity(), Storage.REMOTE, true);
				}
			}
		};

		public ViewModel(Activity activity) {
			super(activity);
			switch (App.getLanguage()) {
				case EN:
					isEnglish.set(true);
					break;
				case RO:
					isRomanian.set(true);
					break;
				case RU:
					isRussian.set(true);
					break;
				// Any other language value falls back to marking English.
				default:
					isEnglish.set(true);
					break;
			}
		}

		@SuppressLint("NewApi")
		private void changeLanguage(Language lang) {
			// The language is stored before the restart, so a rebuilt DrawerActivity reads it in
			// fetchLanguage during onCreate.
			App.setLanguage(lang);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				activity.recreate();
			} else {
				// Below Honeycomb the host is finished and its own intent is started again through
				// this fragment.
				Intent intent = activity.getIntent();
				activity.finish();
				startActivity(intent);
			}
		}
	}
}
