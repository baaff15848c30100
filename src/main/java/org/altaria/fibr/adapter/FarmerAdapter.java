package org.altaria.fibr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.FarmerProfileActivity;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Lists farmers. Items with id 111 or 222 are section markers and are drawn as header text instead
 * of a farmer cell.
 */
public class FarmerAdapter extends BaseAdapter {

	Context context;
	ArrayList<Farmer> farmerArrayList;
	LayoutInflater inflater;
	Typeface tf;
	ApplicationController application;//globally access class variables and methods


	public FarmerAdapter(Context context, ArrayList<Farmer> farmerArrayList, ApplicationController application){
		this.context = context;
		this.farmerArrayList = farmerArrayList;
		this.application = application;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The font is loaded once per adapter rather than for each row.
		tf= Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
	}


	@Override
	public int getCount() {
		return farmerArrayList.size();
	}


	@Override
	public Object getItem(int position) {
		return farmerArrayList.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Marker items return 111 and 222 as their item IDs.
		return farmerArrayList.get(position).getId();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view keeps the visibility and listeners of whatever row it showed before.
		// Each branch below therefore sets the visibility of every part it uses and sets its own
		// listeners.
		if(convertView==null)
			convertView = inflater.inflate(R.layout.fragment_farmers_item, null);

		final Farmer farmer = (Farmer) getItem(position);

		RelativeLayout itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);

		final TextView headerTxt = (TextView) convertView.findViewById(R.id.header);

		// Any Farmer whose id is 111 or 222 is drawn as a header, whatever its other fields hold.
		if(farmer.getId()==111){ //for this section, it's the farmers with Loan Request header
			headerTxt.setVisibility(View.VISIBLE);
			itemLayout.setVisibility(View.GONE);
			headerTxt.setText(context.getResources().getString(R.string.farmers_with_loan_requests));
			headerTxt.setTypeface(tf, Typeface.BOLD);
			convertView.setClickable(false);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);

		}else if(farmer.getId()==222){ //for this section, it's the farmers header
			headerTxt.setVisibility(View.VISIBLE);
			itemLayout.setVisibility(View.GONE);
			headerTxt.setText(context.getResources().getString(R.string.farmers));
			headerTxt.setTypeface(tf, Typeface.BOLD);
			convertView.setClickable(false);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);

		}else{ //for other cases, it's the normal Farmer Cell
			headerTxt.setVisibility(View.GONE);
			itemLayout.setVisibility(View.VISIBLE);

			CircleImageView profileImg = (CircleImageView) convertView.findViewById(R.id.image);
			TextView nameTxt = (TextView) convertView.findViewById(R.id.name);
			ImageView overdueImg = (ImageView) convertView.findViewById(R.id.overdue_img);

			final LinearLayout loanLayout = (LinearLayout) convertView.findViewById(R.id.loan_layout); //for handling loan
			final TextView loanStatusTxt = (TextView) convertView.findViewById(R.id.loan_status); //loan status text

			final LinearLayout approvalStatusLayout = (LinearLayout) convertView.findViewById(R.id.approval_status_layout); //for handling approval status
			final ImageView statusImg = (ImageView) convertView.findViewById(R.id.status_img); //status image
			final TextView statusTxt = (TextView) convertView.findViewById(R.id.status_txt); //status text


			nameTxt.setText(farmer.getName());
			application.setCircleImageViewWithPicasso(farmer.getImage(), profileImg);

			nameTxt.setTypeface(tf);
			statusTxt.setTypeface(tf);


			//handle data sync
			showSyncStatus(context, farmer, itemLayout, loanLayout);


			//show loans and approvals
			Loan loan = null;
			// A connection is opened on every getView call. It stays open until after all loan,
			// input and repayment queries below, and is closed only at the end of this branch. The
			// click listeners do not use it.
			Database database = new Database(context);
			database.open();
			// A server farmer ID of 0 means the loan is looked up by local farmer ID instead. The
			// filter keeps unpaid loans of type 1 or 2, not in state 7, and not deleted.
			if(farmer.getServerFarmerId()==0){
				loan = database.getUnPaidLoanByLocalFarmerId("local_farmer_id = "+farmer.getId()+" AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0");

			}else{
				loan = database.getUnPaidLoanByServerFarmerId("server_farmer_id = "+farmer.getServerFarmerId()+" AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0");

			}


			//if there is a found active Loan of the Farmer
			if(loan!=null){

				//this Loan is "Sales" from Stock Assignment
				if(loan.getLoanTypeId()==3){

					loanLayout.setVisibility(View.GONE);
					approvalStatusLayout.setVisibility(View.GONE);
					overdueImg.setVisibility(View.GONE);

					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							//open the farmer's profile page
							AppCompatActivity activity = (AppCompatActivity)context;
							Intent intent = new Intent(context, FarmerProfileActivity.class);
							Bundle extras = new Bundle();
							extras.putInt("local_farmer_id", farmer.getId());
							extras.putInt("server_farmer_id", farmer.getServerFarmerId());
							intent.putExtras(extras);
							activity.startActivity(intent);
						}
					});


					//listen to long press to show the pop up for this Item at this position
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							AppCompatActivity activity = (AppCompatActivity)context;
							StaticUtils.showLongPressPopup(context, activity.getLayoutInflater(), farmer.getId(), farmer.getServerFarmerId(), farmer.getName(), farmer.getImage());
							return true;
						}
					});

				}else{ //show normal Loan

					//loan state is successful
					if(loan.getLoanStateId()==9){

						//show or hide the overdue image
						if(StaticUtils.isPaymentTimeElapsed(StaticUtils.getPaymentDateFromPeriod(context, loan.getPeriodTypeId(), loan.getLoanPeriod()).split(" ")[0], loan.getCreatedAt())){
							// Only the text before the first space in the due date is compared, so
							// any time part is dropped.
							overdueImg.setVisibility(View.VISIBLE);
						}else{
							overdueImg.setVisibility(View.GONE);
						}

						//show the loan layout
						loanLayout.setVisibility(View.VISIBLE);
						approvalStatusLayout.setVisibility(View.GONE);

						//get loan amount of normal loan and that of input loan to get remaining owed
						double loanAmount = 0.0;
						// Loans with the same farmer IDs and the same created_at as this one are
						// treated as one request when the input total is built.
						ArrayList<Loan> allLoan = database.getLoans("local_farmer_id = "+loan.getLocalFarmerId()+" AND server_farmer_id = "+loan.getServerFarmerId()+" AND created_at = '"+loan.getCreatedAt()+"'");

						//normal
						if(loan.getLoanTypeId()==1){
							loanAmount = loan.getPrincipal()+loan.getCummulativeInterest();

						}else{ //input

							double inputsTotal = 0.0;

							//add the principal from all Loans
							for(Loan ln: allLoan){
								// Only loans whose payment status is 0 add to the total.
								if(StaticUtils.getLoanPaymentStatus(context, ln)==0){

									Input input = database.getInput(ln.getProductId());
									// This changes the Input object fetched for this calculation,
									// so its price times the loaned quantity can be summed.
									// Example: 40.0 × 3 + 25.0 × 2 = 170.0.
									input.setQuantityRequested(ln.getQuantity()); //set the loan quantity to the quantity the farmer requested
									inputsTotal += (input.getPrice()*input.getQuantityRequested());
								}
							}

							// Interest is computed on the summed input value, not on any single
							// loan's principal.
							double interest = StaticUtils.getLoanInterest(context, loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), inputsTotal);
							loanAmount = inputsTotal+interest;

						}


						//get repayment amount paid
						double amountPaid = 0.0;
						// Repayments are matched as in SalesHistoryActivity: by server loan ID and
						// server farmer ID, or by local loan ID while the loan has no server ID.
						ArrayList<Repayment> repayments = database.getRepayments(loan.getId(), loan.getLoanId(), loan.getServerFarmerId()); //get all Repayments for this Loan of the Farmer
						amountPaid = StaticUtils.getLoanAmountPaid(repayments);

						//get remaining owed
						double amountOwed = 0.0;
						// Example: 170.0 + 17.0 interest = 187.0 owed before payment. Paying 100.0
						// leaves 87.0. Paying 190.0 gives -3.0, which shows the waiting text.
						amountOwed = loanAmount-amountPaid;

						//set amount owed
						if(amountOwed<=0) //means there are pending repayments for the last Input
							loanStatusTxt.setText("Waiting for all repayments");
						else//show amount owed
							loanStatusTxt.setText("Amount owed: GHS "+StaticUtils.getFormattedDecimal(amountOwed, 3));


						//open the profile of the farmer, but without navigating to the Approval Tab - farmer will navigate there himself if he wants
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//open the farmer's profile page
								AppCompatActivity activity = (AppCompatActivity)context;
								Intent intent = new Intent(context, FarmerProfileActivity.class);
								Bundle extras = new Bundle();
								extras.putInt("local_farmer_id", farmer.getId());
								extras.putInt("server_farmer_id", farmer.getServerFarmerId());
								intent.putExtras(extras);
								activity.startActivity(intent);
							}
						});


						//listen to long press to show the pop up for this Item at this position
						convertView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								AppCompatActivity activity = (AppCompatActivity)context;
								StaticUtils.showLongPressPopup(context, activity.getLayoutInflater(), farmer.getId(), farmer.getServerFarmerId(), farmer.getName(), farmer.getImage());
								return true;
							}
						});

					}else{//show Loan status

						overdueImg.setVisibility(View.GONE);
						loanLayout.setVisibility(View.GONE);
						approvalStatusLayout.setVisibility(View.VISIBLE);
						statusImg.setImageDrawable(StaticUtils.getLoanStateDrawable(context, loan.getLoanStateId(), farmer.getName(), farmer.getPhone()));
						statusTxt.setText(StaticUtils.getLoanStateName(context, loan.getLoanStateId()));

						// loan is assigned more than once, so it is not effectively final. The
						// anonymous listener below can only capture this final copy.
						final Loan loanCopy = loan;
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								AppCompatActivity activity = (AppCompatActivity)context;

								// The state is read when the row is clicked, from the Loan
								// captured when the row was drawn.
								switch (loanCopy.getLoanStateId()){

									case 1: //pending – means requested loan is currently being processed
										//open the pop up window
										StaticUtils.showPendingPopUp(context, activity.getLayoutInflater(), farmer, loanCopy);
										break;


									case 2: //pending disbursement – means requested loan is currently being processed
										//open the approval page of the farmer
										Intent intent = new Intent(context, FarmerProfileActivity.class);
										Bundle extras = new Bundle();
										extras.putInt("local_farmer_id", farmer.getId());
										extras.putInt("server_farmer_id", farmer.getServerFarmerId());
										extras.putBoolean("is_approval", true);
										intent.putExtras(extras);
										activity.startActivity(intent);
										break;


									case 3: //money not disbursed - with colored Reason
									case 4: //declined - with colored Reason
									case 5: //agreement not signed - the same thing as money not disbursed for the consumer
										//open the pop up window
										StaticUtils.showDeclinedPopUp(context, activity.getLayoutInflater(), farmer, loanCopy);
										break;

									case 6: //waiting for approval
										//open the pop up window
										StaticUtils.showWaitingApprovalPopUp(context, activity.getLayoutInflater(), farmer, loanCopy);
										break;


									// States not listed above open the profile without the
									// "is_approval" flag.
									default:
										//open the farmer's profile page
										Intent profileIntent = new Intent(context, FarmerProfileActivity.class);
										Bundle profileExtras = new Bundle();
										profileExtras.putInt("local_farmer_id", farmer.getId());
										profileExtras.putInt("server_farmer_id", farmer.getServerFarmerId());
										profileIntent.putExtras(profileExtras);
										activity.startActivity(profileIntent);
										break;
								}
							}
						});


						//listen to long press to show the pop up for this Item at this position
						convertView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								AppCompatActivity activity = (AppCompatActivity)context;
								StaticUtils.showLongPressPopup(context, activity.getLayoutInflater(), farmer.getId(), farmer.getServerFarmerId(), farmer.getName(), farmer.getImage());
								return true;
							}
						});
					}

				}

			}else{

				loanLayout.setVisibility(View.GONE);
				approvalStatusLayout.setVisibility(View.GONE);
				overdueImg.setVisibility(View.GONE);

				//when he is not having any active Loan
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppCompatActivity activity = (AppCompatActivity)context;
						Intent intent = new Intent(context, FarmerProfileActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("local_farmer_id", farmer.getId());
						extras.putInt("server_farmer_id", farmer.getServerFarmerId());
						intent.putExtras(extras);
						activity.startActivity(intent);
					}
				});


				//listen to long press to show the pop up for this Item at this position
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AppCompatActivity activity = (AppCompatActivity)context;
						StaticUtils.showLongPressPopup(context, activity.getLayoutInflater(), farmer.getId(), farmer.getServerFarmerId(), farmer.getName(), farmer.getImage());
						return true;
					}
				});
			}

			database.close();
		}

		return convertView;
	}


	/**
	 * Show the sync status for each Farmer on the List
	 */
	public void showSyncStatus(Context context, Farmer farmer, RelativeLayout itemLayout, LinearLayout loanLayout){

		// Only 0 and 1 change the colours. Any other value leaves the backgrounds as they were,
		// which on a recycled row are the previous farmer's colours.
		int syncStatus = StaticUtils.getDataSyncStatusOfFarmer(context, farmer);

		switch (syncStatus){

			case 0: //data sync not needed
				itemLayout.setBackgroundColor(context.getResources().getColor(R.color.e8));
				loanLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
				break;

			case 1: //data sync needed
				itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
				loanLayout.setBackgroundColor(context.getResources().getColor(R.color.eee));
				break;
		}
	}//end of method
}
