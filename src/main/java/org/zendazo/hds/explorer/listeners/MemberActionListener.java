/*
 * Callbacks for a selected member or a request to show its household, each given household, member
 * and region; extends Serializable so listeners can be serialized.
 */
package org.zendazo.hds.explorer.listeners;

import java.io.Serializable;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;

public interface MemberActionListener extends Serializable {
	public void onMemberSelected(Household household, Member member, Region region);
	public void onShowHouseholdClicked(Household household, Member member, Region region);
}
