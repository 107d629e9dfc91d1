/*
 * Keeps the items that pass the source filter and a condition comparing two per-item substituted
 * variables, and when any match, hands just those items to parentObj.doTasks starting at the task
 * named jump_task, either in this job's tasks or in the tasks of the schedule named jump_job. The
 * jump runs inline before run returns, and jumpCount in info is lowered afterwards. Every input
 * item is then passed on, with the matched ones first.
 */
package tasks;

import CrushTask.Start;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task {

	public JumpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously on the caller's thread and returns null.
	 */
	@Override
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			// Checked before any item is read; a value of zero or less throws, so the outer catch
			// records it and newItems stays untouched.
			int registrationAccess = Integer.parseInt(ServerStatus.thisObj.common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if (registrationAccess <= 0) {
				throw new Exception("This feature is only for Enterprise lcienses:" + registrationAccess);
			}
			// check if this command should be run
			String cond = prefs.getProperty("variableCondition", "equals");
			// Holds the matched items; it is both the item list given to the jump target and the
			// head of newItems.
			Vector tempItems = new Vector();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker);
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0) == false) {
					continue;
				}
				// Example for "contains": value1 "report_2" and value2 "report" gives indexOf 0,
				// so the item matches. A condition other than the three below matches nothing, so
				// no jump happens.
				String value1 = replace_vars_line(prefs.getProperty("variable1"), item, info);
				String value2 = replace_vars_line(prefs.getProperty("variable2"), item, info);
				if (cond.equals("equals")) {
					if (value1.equals(value2)) {
						tempItems.addElement(item);
					}
				} else if (cond.equals("contains")) {
					if (value1.indexOf(value2) >= 0) {
						tempItems.addElement(item);
					}
				} else if (cond.equals("matches pattern")) {
					// Here variable2 is the pattern and value1 the text, using the same matcher as
					// the source filter.
					if (Common.do_search(value2, value1, false, 0)) {
						tempItems.addElement(item);
					}
				}
			}
			msg("Found "+tempItems.size()+" matching the condition " + prefs.getProperty("variable1") + " " + cond + " " + prefs.getProperty("variable2"));

			if (tempItems.size() > 0) {
				// "(This Job)" is only for the message; the lookup below reads jump_job again, so
				// an empty value keeps the current job's tasks.
				String jump_job = prefs.getProperty("jump_job", "");
				if (jump_job.equals("")) {
					jump_job = "(This Job)";
				}
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + ".");
				Vector jobTasks = tasks;
				boolean jumpJob = false;
				boolean foundJob = false;
				if (prefs.getProperty("jump_job", "").equals("") == false) {
					jumpJob = true;
					// find the job of that name
					Vector schedules = (Vector) ServerStatus.server_settings.get("schedules");
					// The loop does not stop at a match, so when several schedules share a name
					// (ignoring case) the last one's tasks are used.
					for (int x = 0; x < schedules.size(); x++) {
						Properties schedule = (Properties) schedules.elementAt(x);
						if (schedule.getProperty("scheduleName").equalsIgnoreCase(prefs.getProperty("jump_job", ""))) {
							jobTasks = (Vector) schedule.get("tasks");
							foundJob = true;
						}
					}
				}
				if (jumpJob && foundJob == false) {
					throw new Exception("Error:Could not find job " + prefs.getProperty("jump_job", "") + " to jump to.");
				}
				// loop through tasks till we find the target and execute it on the items
				// matched by this task.
				for (int x = 0; x < jobTasks.size(); x++) {
					Properties task = (Properties) jobTasks.elementAt(x);
					// The first task whose name matches ignoring case is run; if none matches,
					// nothing runs and jumpCount is left unchanged.
					if (task.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", ""))) {
						// found it, run it from this point
						parentObj.doTasks(x, jobTasks, tracker, tempItems, info, threads, d);
						// decrement the jump counter
						info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1) + "");
						break;
					}
				}
			}
			// pass all items (including the jumped ones)
			newItems = tempItems;
			// Properties compare by content, so an unmatched item equal in content to a matched
			// one is not added a second time.
			for (int x = 0; x < items.size(); x++) {
				if (newItems.indexOf(items.elementAt(x)) < 0) {
					newItems.addElement(items.elementAt(x));
				}
			}

		} catch (Exception e) {
			// The error is stored rather than rethrown, so the caller reads it from error.
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}
}
