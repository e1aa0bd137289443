/*
 * Parses a voice tariff setting, given either as a JSON object or as a semicolon-separated string,
 * into limits, a cost scale and a list of round rules, then uses them to round call time and cost.
 * getRoundTime turns any time up to the free limit into zero. Above that limit it rounds time up
 * to a multiple of the quantum that getRoundQuantum takes from the first matching rule. roundCost
 * applies the configured scale, or the caller's common scale when none is set.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.common.Utils;

public class VoiceTariffConfig {

	private boolean useForAuth;
	private int freeLimit;
	private int maxLimit;
	private Integer scale;		// null или число < 0 означают, что будет использоваться масштаб по умолчанию

	private boolean useRound = false;
	private List<RoundRule> ruleList = new ArrayList<RoundRule>();
	
	public VoiceTariffConfig(String configValue) {
		// A leading brace selects JSON; in that form absent keys give zero or false, and maxLimit
		// can only be set here.
		if(configValue.startsWith("{")) {
			JSONObject json = new JSONObject(configValue);
			// When "scale" is absent, scale stays null, so JSON configs without it fall back to the
			// common scale, as the semicolon format does.
			scale = json.has("scale") ? Integer.valueOf(json.optInt("scale")) : null;			
			maxLimit = json.optInt("maxLimit");
			freeLimit = json.optInt("freeLimit");
			useRound = json.optBoolean("useRound");
			useForAuth = json.optBoolean("useForAuth");			
			loadRuleList(json.optString("roundList"));
		} else {
			// The positional form is useForAuth;freeLimit;roundList[;scale[;useRound]], and with
			// fewer than three fields every setting keeps its default.
			String [] params = configValue.split(";");
			if(params.length >= 3) {
				useForAuth = params[0].equals("1");
				freeLimit = Utils.parseInt(params[1], 0);
				loadRuleList(params[2]);

				if(params.length > 3) {
					try {
						// A scale that does not parse is ignored, leaving it null so the common
						// scale applies.
						scale = Integer.valueOf(params[3]);
					} catch(Exception e) {}
				}

				if(params.length > 4) {
					useRound = params[4].equals("1");
				}
			}
		}
    }
	
	/**
	 * Each comma-separated entry must have exactly three colon-separated parts, the third being
	 * the quantum; other entries are skipped, so an empty list yields no rules.
	 */
	private void loadRuleList(String configRuleList) {
		String[] rules = configRuleList.split(",");
		int rulesLength = rules.length;
		
		for (int i = 0; i < rulesLength; i++) {
			String[] rule = rules[i].split(":");
			
			if (rule.length != 3) {
				continue;
			}
			
			RoundRule roundRule = new RoundRule(Utils.parseInt(rule[0], 0), Utils.parseInt(rule[1], 0), Utils.parseInt(rule[2], 1));
			
			ruleList.add(roundRule);
		}
	}
	
	public boolean isUseForAuth() {
		return useForAuth;
	}
	
	public boolean isUseRound() {
		return useRound;
	}
	
	public int getFreeLimit() {
		return freeLimit;
	}
	
	public int getMaxLimit() {
		return maxLimit;
	}

	public BigDecimal roundCost(BigDecimal cost, int commonScale) {
		// HALF_EVEN with scale 2 gives 1.24 for 1.235 and 1.22 for 1.225.
		return cost.setScale(scale != null && scale.intValue() >= 0 ? scale.intValue() : commonScale, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Выборка шага округления.
	 * @param time время
	 */
	public int getRoundQuantum(int time) {
		// Rules are tried in configuration order and the first match wins; with no match the
		// quantum stays 1, leaving time unchanged.
		int quantum = 1;
		
		for(RoundRule rule : ruleList) {
			if (rule.isCoinside(time)) {
				quantum = rule.getQuantum();
				break;
			}
		}
		
		return quantum;
	}
	
	/**
	 * Находит время с учетом округления.
	 */
	public int getRoundTime(int time) {		
		int timeRound = 0;
		
		// For example, freeLimit 5, time 61 and quantum 30 give 61 % 30 = 1, so the result is (61
		// / 30 + 1) * 30 = 90; time 4 gives 0.
		if (time > getFreeLimit()) {
			int quantum = getRoundQuantum(time);

			if (time % quantum > 0) {
				time = (time / quantum + 1) * quantum;
			}
		} else {
			time = timeRound;
		}
		
		return time;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		
		result.append("VoiceTariffConfig")
		.append(" freeLimit: ")
		.append(freeLimit)
		.append("; useRound: ")
		.append(useRound)
		.append("; useForAuth: ")
		.append(useForAuth)
		.append("; rulesCount: ")
		.append(ruleList.size());
		
		return result.toString();
	}
	
}
