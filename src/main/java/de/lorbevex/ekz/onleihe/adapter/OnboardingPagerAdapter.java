/*
 * Runs a four-page onboarding pager in which each page is an OnboardingFragment. The pager passes
 * its position to newInstance, which stores it in the fragment's arguments as the section number.
 * onCreateView reads that number back to pick one of four layouts. The third page adds hanging
 * indents to its numbered paragraphs, and the fourth page wires a button to an info dialog.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdBaseBinding;
import de.lorbevex.ekz.onleihe.binding2.ConstraintScrollBinding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingPage2BaseBinding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingPage3BaseBinding;
import de.lorbevex.ekz.onleihe.util.UiUtils;

/**
 * The Class OnboardingPagerAdapter.
 */
public class OnboardingPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	/**
	 * Instantiates a new onboarding pager adapter.
	 *
	 * @param fm
	 *            the fm
	 */
	public OnboardingPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Gets the item.
	 *
	 * @param position
	 *            the position
	 * @return the item
	 */
	@Override
	public Fragment getItem(int position) {
		return OnboardingFragment.newInstance(position);
	}

	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	@Override
	public int getCount() {
		// Pages are sections 0 to 3. Raising the count without adding a branch in onCreateView
		// would show the fourth layout again, because the final else catches every section above
		// 2.
		return 4;
	}

	/**
	 * A fragment showing one onboarding page.
	 */
	public static class OnboardingFragment extends Fragment {

		/** The Constant ARG_SECTION_NUMBER. */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 * 
		 * @param sectionNumber
		 *            the section number
		 * @return the onboarding fragment
		 */
		public static OnboardingFragment newInstance(int sectionNumber) {
			OnboardingFragment fragment = new OnboardingFragment();
			Bundle args = new Bundle();
			// The section number goes into the arguments bundle rather than a field, so it is
			// still there when the fragment manager recreates the fragment.
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.
		 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// This relies on the bundle set by newInstance; the getInt default of 0 would give the
			// first page.
			int section = getArguments().getInt(ARG_SECTION_NUMBER);
			if (section == 0) {
				ConstraintScrollBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_p1, container, false);
				return binding.getRoot();
			} else if (section == 1) {
				OnboardingPage2BaseBinding binding2 = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_p2, container, false);
				return binding2.getRoot();
			} else if (section == 2) {
				OnboardingPage3BaseBinding binding3 = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_p3, container, false);
				Context context = inflater.getContext();
				int indent = context.getResources().getDimensionPixelSize(R.dimen.onboarding_indent);
				String text = context.getString(R.string.onboarding_p3_text);
				SpannableString sp = new SpannableString(text);
				// indent each numbered paragraph of the text
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), 0, text.indexOf('2'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Each span runs from the first occurrence of one digit to the first occurrence of
				// the next. For example, in "1 a 2 b 3 c" the first span covers up to the '2' and
				// the second from '2' up to '3'. LeadingMarginSpan.Standard(0, indent) leaves each
				// paragraph's first line flush and indents its following lines. The text must
				// therefore contain the digits 2 to 6 in order, and no stray digit may appear
				// earlier; a missing digit gives indexOf -1 and an invalid span range.
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), text.indexOf('2'), text.indexOf('3'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), text.indexOf('3'), text.indexOf('4'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), text.indexOf('4'), text.indexOf('5'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), text.indexOf('5'), text.indexOf('6'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The last span runs from the '6' to the end of the text.
				sp.setSpan(new LeadingMarginSpan.Standard(0, indent), text.indexOf('6'), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				binding3.text.setText(sp);
				return binding3.getRoot();
			} else {
				AdobeIdBaseBinding binding4 = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_p4, container, false);
				// The boolean resource can differ by device configuration, so the layout binding
				// switches between its tablet and phone variants.
				binding4.setTablet(getResources().getBoolean(R.bool.onboarding_tablet_layout));
				binding4.button.setOnClickListener(OnboardingFragment::showInfoDialog);
				return binding4.getRoot();
			}
		}

		/**
		 * Show info dialog.
		 *
		 * @param view
		 *            the view
		 */
		private static void showInfoDialog(View view) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle(R.string.onboarding_p4_popup_heading);
			builder.setMessage(R.string.onboarding_p4_popup_text);
			// The positive button only dismisses the dialog; no other action follows.
			builder.setPositiveButton(R.string.ok, OnboardingFragment::dismissDialog);
			UiUtils.showDialog(builder.create());
		}

		/**
		 * Dismiss dialog.
		 *
		 * @param d
		 *            the d
		 * @param which
		 *            the which
		 */
		private static void dismissDialog(DialogInterface d, int which) {
			d.dismiss();
		}
	}
}
