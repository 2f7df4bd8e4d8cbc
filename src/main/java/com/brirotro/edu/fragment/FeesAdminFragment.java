/*
 * Shows an admin summary of fee payments split by payment mode, plus two cards that open fee
 * search screens. loadStatistics fetches the totals and fills five amount views from the first
 * element of the data array. On any error, or when offline, it hides the totals and shows a
 * message instead. Tapping the reload text calls it again.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeeSearchByDueDateOrInstallmentActivity;
import com.brirotro.edu.activity.FeeSearchCommonActivity;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class FeesAdminFragment extends BaseFragment {

	/**
	 * Holds the amount views, the message view shown in place of the totals, and the reload
	 * trigger.
	 */
	TextView chequePaymentView, cashPaymentView, onlinePaymentView, ddPaymentView, totalPaymentView, noStatisticsView, reloadView;
	/**
	 * Container of the amount views, hidden whenever the message is shown.
	 */
	View statisticsContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fees_admin, container, false);

		ApiClient.getInstance().createServiceWithInterceptor();

		loadAd(view.findViewById(R.id.adView), 53);

		setActionBarTitle(getString(R.string.fragment_fees_title));

		CardView searchByStudentCard = (CardView) view.findViewById(R.id.cvSearchByStudent);
		CardView searchByDueCard = (CardView) view.findViewById(R.id.cvSearchByDue);

		chequePaymentView = (TextView) view.findViewById(R.id.tvChequePayment);
		cashPaymentView = (TextView) view.findViewById(R.id.tvCashPayment);
		onlinePaymentView = (TextView) view.findViewById(R.id.tvOnlinePayment);
		ddPaymentView = (TextView) view.findViewById(R.id.tvDdPayment);
		totalPaymentView = (TextView) view.findViewById(R.id.tvTotalPayment);
		noStatisticsView = (TextView) view.findViewById(R.id.tvNoStatisticsData);
		reloadView = (TextView) view.findViewById(R.id.tvReload);

		statisticsContainer = view.findViewById(R.id.containerStatisticsData);

		searchByStudentCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeeSearchCommonActivity.class);
				startActivity(intent);
			}
		});

		searchByDueCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeeSearchByDueDateOrInstallmentActivity.class);
				startActivity(intent);
			}
		});

		// Lets the user retry after a failure or a lost connection.
		reloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadStatistics();
			}
		});

		loadStatistics();

		return view;
	}

	private void loadStatistics() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			progressDialog.show();
			ApiClient.getInstance().getApiService().getUserPaymentList(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					// The dialog is closed before parsing, so it goes away whatever the outcome.
					if (FeesAdminFragment.this.progressDialog.isShowing())
						FeesAdminFragment.this.progressDialog.dismiss();

					try {
						JSONObject jsonObject = new JSONObject(response.body().string());
						if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
							noStatisticsView.setVisibility(View.GONE);
							statisticsContainer.setVisibility(View.VISIBLE);

							String rupeeSymbol = getString(R.string.rupees_symbol);

							// Only the first element of data is read. An empty array throws and
							// lands in the parsing-error branch.
							JSONObject statisticsJsonObject = jsonObject.getJSONArray("data").getJSONObject(0);
							// Each amount is the rupees_symbol string, then a space, then the
							// server's value. A cash_payment of 1500 therefore reads as the symbol
							// followed by " 1500".
							chequePaymentView.setText(rupeeSymbol + " " + statisticsJsonObject.getString("cheque_payment"));
							cashPaymentView.setText(rupeeSymbol + " " + statisticsJsonObject.getString("cash_payment"));
							onlinePaymentView.setText(rupeeSymbol + " " + statisticsJsonObject.getString("online_payment"));
							ddPaymentView.setText(rupeeSymbol + " " + statisticsJsonObject.getString("dd_payment"));
							totalPaymentView.setText(rupeeSymbol + " " + statisticsJsonObject.getString("total_payment"));
						} else {
							statisticsContainer.setVisibility(View.GONE);

							// On a non-ok status, the server's message text replaces the totals.
							noStatisticsView.setText(jsonObject.getString("message"));
							noStatisticsView.setVisibility(View.VISIBLE);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
						statisticsContainer.setVisibility(View.GONE);

						noStatisticsView.setText(R.string.toast_parsing_error);
						noStatisticsView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					super.onFailure(call, t);

					// While retrying, the dialog stays up and the views keep their current state.
					if (isRetrying())
						return;

					if (FeesAdminFragment.this.progressDialog.isShowing())
						FeesAdminFragment.this.progressDialog.dismiss();

					statisticsContainer.setVisibility(View.GONE);

					noStatisticsView.setText(R.string.server_error);
					noStatisticsView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// When offline, no request is made and a fixed text is shown instead.
			statisticsContainer.setVisibility(View.GONE);

			noStatisticsView.setText("No Internet Connection!");
			noStatisticsView.setVisibility(View.VISIBLE);
		}
	}

}
