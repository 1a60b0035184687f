/*
 * Binds a list of team maps to rows that show a privacy banner, name, prefecture, description,
 * avatar and one action button. The button's label, look, visibility and tap handler come from the
 * privacyflg, partflg, adminflg and statusflg values. A tap first edits the row's own map, then
 * calls notifyDataSetChanged so getView redraws the row from the new flags. It then passes the
 * team id, name and position to Team.join_leave_team with a join or leave action.
 */
package jp.fenrevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import friends.Team;

import java.util.ArrayList;
import java.util.HashMap;

import jp.fenrevex.R;
import jp.fenrevex.image.ImageLoader;

public class TeamsAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * This is static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public TeamsAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the team map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.cell_teams, null);

		TextView title = (TextView) vi.findViewById(R.id.team_title);
		TextView name = (TextView) vi.findViewById(R.id.team_name);
		TextView prefecture = (TextView) vi.findViewById(R.id.team_prefecture);
		final TextView interact = (TextView) vi.findViewById(R.id.interact_btn);
		TextView description = (TextView) vi.findViewById(R.id.team_description);
		ImageView avatar = (ImageView) vi.findViewById(R.id.team_avatar);

		HashMap<String, String> team = data.get(position);
		// This is the same map object as team, made final so the click handlers can edit it; their
		// edits stay in the list and carry over into the rebind.
		final HashMap<String, String> teamData = team;

		// partflg and privacyflg are trimmed before parsing, but adminflg and statusflg are not. A
		// missing partflg or privacyflg throws on trim, and any non-numeric flag throws in
		// valueOf.
		final int parti = Integer.valueOf(team.get("partflg").trim());
		final int privacy = Integer.valueOf(team.get("privacyflg").trim());
		final int admin = Integer.valueOf(team.get("adminflg"));
		final int status = Integer.valueOf(team.get("statusflg"));
		final String mTeamId = team.get("id");
		final String mTeamName = team.get("teamname");
		// Passed on as text because the join and leave helpers take String varargs.
		final String mPosition = String.valueOf(position);

		// The withdraw button of a private or secret team, which has no join button to turn back
		// into: the row is rebound as a team one is not in and has not asked to join (no button).
		OnClickListener leave = new OnClickListener() {

			@Override
			public void onClick(View v) {
				teamData.put("partflg", "0");
				teamData.put("statusflg", "2");
				notifyDataSetChanged();
				leaveTeam_onClick(mTeamId, mTeamName, mPosition);
			}
		};

		// A recycled row's button still holds the listener of the team it showed before; each case
		// below that wants a tap sets its own.
		interact.setOnClickListener(null);

		// privacyflg values 1, 2 and 3 select the public, private and secret banners. Any other
		// value sets neither the banner nor the button.
		switch (privacy) {

		case 1:
			title.setText(R.string.public_title);
			title.setBackgroundResource(R.drawable.blue_backgorund);
			title.setTextColor(activity.getResources().getColor(R.color.white));

			// adminflg 1 hides the button on public teams, whatever the membership state.
			if (admin == 1) {
				interact.setVisibility(View.INVISIBLE);
			}else{
				interact.setVisibility(View.VISIBLE);
			}

			switch (parti) {
			case 0:

				// statusflg 1 shows a grey waiting label with a handler that does nothing, so taps
				// have no effect; statusflg 2 offers joining.
				if (status == 1) {
					interact.setText(R.string.waiting_aproval);
					interact.setTextColor(activity.getResources().getColor(
							R.color.gray));
					interact.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
					
				}else if(status == 2){
					interact.setText(R.string.join_team);
					interact.setTextColor(activity.getResources().getColor(
							R.color.black));
					interact.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							interact.setText(R.string.withdraw_team);
							interact.setBackgroundResource(R.drawable.button_red);
							interact.setTextColor(activity.getResources()
									.getColor(R.color.white));
							// statusflg is left at 2, so after the rebind the row falls into the
							// partflg 1 case below and shows a withdraw button wired to leave.
							teamData.put("partflg", "1");
							// Rebinding the row gives the button the handler that matches its new label.
							notifyDataSetChanged();
							joinTeam_onClick(mTeamId, mTeamName, mPosition);
						}
					});
				}
				// Both partflg 0 states share the white button background.
				interact.setBackgroundResource(R.drawable.button_white);
				break;

			case 1:

				interact.setText(R.string.withdraw_team);
				interact.setBackgroundResource(R.drawable.button_red);
				interact.setTextColor(activity.getResources().getColor(
						R.color.white));

				interact.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Mirror of the join handler: the button returns to the join look, partflg
						// to "0" and statusflg to "2" (not a member, no request).
						interact.setText(R.string.join_team);
						interact.setTextColor(activity.getResources().getColor(
								R.color.black));
						interact
								.setBackgroundResource(R.drawable.button_white);
						teamData.put("partflg", "0");
						teamData.put("statusflg", "2");
						// Rebinding the row gives the button the handler that matches its new label.
						notifyDataSetChanged();
						leaveTeam_onClick(mTeamId, mTeamName,
								mPosition);
					}
				});
				break;
			}
			break;

		case 2:
			title.setText(R.string.private_title);
			title.setBackgroundResource(R.drawable.blue_bg_disable);
			title.setTextColor(activity.getResources().getColor(R.color.gray));

			switch (parti) {
			case 0:
				// A pending request on a private team shows the waiting label with no tap handler,
				// since the reset above left it null. Without a request the button is hidden,
				// because joining is not offered here.
				if (status == 1) {
					
					interact.setVisibility(View.VISIBLE);
					interact.setText(R.string.waiting_aproval);
					interact.setBackgroundResource(R.drawable.button_white);
					interact.setTextColor(activity.getResources().getColor(
							R.color.gray));
					
				}else if(status == 2){
					interact.setVisibility(View.INVISIBLE);
				}
				
				break;

			// Members of a private team get a withdraw button unless adminflg is 1.
			case 1:
				if (admin == 1) {
					interact.setVisibility(View.INVISIBLE);
				} else {
					interact.setVisibility(View.VISIBLE);
				}
				interact.setText(R.string.withdraw_team);
				interact.setBackgroundResource(R.drawable.button_red);
				interact.setTextColor(activity.getResources().getColor(
						R.color.white));
				interact.setOnClickListener(leave);
				break;
			}

			break;

		case 3:
			title.setText(R.string.secret_title);
			title.setBackgroundResource(R.drawable.blue_bg_disable);
			title.setTextColor(activity.getResources().getColor(R.color.gray));

			// Only a non-admin member sees the button on a secret team, but the label and handler
			// are set either way.
			if (admin == 1 || parti == 0) {
				interact.setVisibility(View.INVISIBLE);
			} else {
				interact.setVisibility(View.VISIBLE);
			}

			interact.setText(R.string.withdraw_team);
			interact.setBackgroundResource(R.drawable.button_red);
			interact.setTextColor(activity.getResources().getColor(
					R.color.white));
			interact.setOnClickListener(leave);
			break;

		}
		// These fields are set after the switch, so they apply for every privacy value.
		name.setText(team.get("teamname"));
		prefecture.setText(team.get("prefecture"));
		String mDescription;
		// The description uses its own placeholder tokens, different from those in message text,
		// and each is replaced literally by &, ", ', < or >.
		mDescription = team.get("description").replace(";;;aaa;;;", "&")
				.replace(";;;bbb;;;", "\"")
				.replace(";;;ccc;;;", "'")
				.replace(";;;ddd;;;", "<")
				.replace(";;;eee;;;", ">");
		description.setText(mDescription);

		imageLoader.DisplayImage(team.get("avatar_url"), avatar, 80);
		return vi;
	}

	/**
	 * values must hold the team id, name and position in that order, and fewer than three throws.
	 * A new Team is made for each tap.
	 */
	private void joinTeam_onClick(String... values) {
		Team team = new Team();
		String teamId = values[0];
		String teamName = values[1];
		String stringPosition = values[2];

		String action = "join";
		team.join_leave_team(teamId, teamName, action, stringPosition);
	}

	/**
	 * Works like joinTeam_onClick, but passes the leave action.
	 */
	private void leaveTeam_onClick(String... values) {
		Team team = new Team();
		String teamId = values[0];
		String teamName = values[1];
		String stringPosition = values[2];

		String action = "leave";
		team.join_leave_team(teamId, teamName, action, stringPosition);
	}
}
