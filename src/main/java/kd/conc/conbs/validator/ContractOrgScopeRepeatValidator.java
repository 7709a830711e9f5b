/*
 * Sets up the shared entry-uniqueness check for the applicable-organization entry. Rows are
 * compared on apporg, and rows whose change type is "C" are left out of the comparison.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ContractOrgScopeRepeatValidator extends AbstractEntryFieldUniqueValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> properties = super.preparePropertys();
		if (properties == null) {
			properties = new HashSet<>(4);
		}
		// changetype has to be loaded as well, because skipRow reads it from each row.
		properties.add("apporg");
		properties.add("changetype");
		return properties;
	}

	@Override
	protected String getEntryNumber() {
		return "orgscopeentry";
	}

	@Override
	protected void prepareEntryUniqueFields(List<String> entryUniqueProperties) {
		entryUniqueProperties.add("apporg");
	}


	@Override
	protected boolean skipRow(DynamicObject row){
		return "C".equals(row.get("changetype"));
	}

}
