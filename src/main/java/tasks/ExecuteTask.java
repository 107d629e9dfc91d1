/*
 * Runs an external command once for each item whose URL passes the source filter, filling
 * variables in the command, arguments and working directory from that item and info. The command
 * and argument are joined and split on a separator setting to form the argument array. The
 * process's output and error text are both relayed through msg, and the combined text is stored on
 * the item as execute_log. A non-zero exit code or any other failure is recorded in error and
 * stops further items. All items, matched or not, are passed on as newItems.
 */
package tasks;

import CrushTask.Start;

import branevik.handlers.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class ExecuteTask extends Task{
    
    public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    
    public void run() {
        try{
            Properties user_info = (Properties)info.get("user_info");
            if( user_info==null ){
                user_info = new Properties();
                user_info.put("lastUploadStats", new Vector());
            }
            // With no input items, a single item for the current working directory is added, so
            // the command still runs once.
            if( items.size()==0 ){
                Properties list_item = new Properties();
                URL real_path = new File("./").toURI().toURL();
                list_item.put("url", real_path.toExternalForm());
                items.addElement(list_item);
            }
            msg("item list size:"+items.size());
            for(int x=0; x<items.size(); x++){
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                if( Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
                    Start.checkStatus(tracker);
                    String command = replace_vars_line(prefs.getProperty("command"), item, info);
                    String argument = prefs.getProperty("argument", "");
                    argument = replace_vars_line(argument, item, info);
                    msg("command before:"+prefs.getProperty("command"));
                    msg("argument before:"+prefs.getProperty("argument"));
                    msg("command after:"+command);
                    // For display only: separators in the argument are shown as spaces.
                    msg("argument after:"+Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
                    Start.checkStatus(tracker);
                    try{
                        // Example: command "tar", argument "-cf;{name}.tar" and separator ";" give
                        // the parts "tar", "-cf" and "{name}.tar". Each part is expanded on its
                        // own, so a value containing spaces stays one argument. String.split
                        // treats the separator as a regular expression.
                        String[] parts = (prefs.getProperty("command")+prefs.getProperty("separator", ";")+prefs.getProperty("argument", "")).split(prefs.getProperty("separator", ";"));
                        Vector argList = new Vector();
                        for( int i=0; i<parts.length; i++ ){
                            argList.addElement(replace_vars_line(parts[i], item, info));
                        }
                        // String.split already drops empty trailing parts, but a part can become
                        // empty after variable replacement. Only such trailing blanks are stripped
                        // here; empty parts in the middle stay.
                        while( argList.size()>0 && argList.lastElement().toString().length()==0 ){
                            argList.removeElementAt(argList.size()-1);
                        }
                        String[] args = (String[])argList.toArray(new String[0]);
                        // The directory defaults to the expanded {real_path}; if that names a
                        // file, its parent folder is used.
                        File workingDir = new File(replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
                        if( workingDir.isFile() )
                            workingDir = workingDir.getParentFile();
                        String path = null;
                        // Outside Windows the child process gets only a fixed PATH in its
                        // environment; on Windows envp stays null and the process inherits this
                        // JVM's environment.
                        if( !Common.machine_is_windows() ){
                            path = "/opt/local/bin:/opt/local/sbin:/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/usr/X11/bin";
                        }
                        String[] envp = null;
                        if( path!=null ){
                            envp = new String[]{"PATH="+path};
                        }
                        Start.checkStatus(tracker);
                        Process proc = Runtime.getRuntime().exec(args, envp, workingDir);
                        final BufferedReader proc_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()), 65535);
                        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65535);
                        String line = "";
                        String full_list = "";
                        // the error output is read on its own thread so a full error pipe cannot
                        // stall the process while its output is read
                        final StringBuffer errors = new StringBuffer();
                        Thread errorReader = new Thread(){
                            public void run(){
                                try{
                                    String line = "";
                                    while((line=proc_error.readLine())!=null){
                                        Start.checkStatus(tracker);
                                        msg(line);
                                        errors.append(line);
                                    }
                                }catch(Exception e){
                                }
                            }
                        };
                        errorReader.start();
                        while((line=in.readLine())!=null){
                            Start.checkStatus(tracker);
                            msg(line);
                            // Output lines are joined with no separator, so execute_log holds the
                            // text without line breaks.
                            full_list += line;
                        }
                        // Waiting for the reader thread makes sure every error line is in errors
                        // before it is appended after the output.
                        errorReader.join();
                        full_list += errors;
                        in.close();
                        proc_error.close();
                        // The exit code is read after both streams are drained; a non-zero value
                        // becomes an exception handled just below.
                        int runValue = proc.waitFor();
                        if( runValue!=0 ){
                            throw new Exception("Process exit error:"+runValue);
                        }
                        item.put("execute_log", full_list);
                        log(true, "true", item);
                        Start.checkStatus(tracker);
                    }catch(Exception e){
                        error = e;
                        // The failing item gets the exception message as its execute_log, but the
                        // failure is logged without the item.
                        item.put("execute_log", e.getMessage());
                        msg(e);
                        log(false, e.toString(), null);
                    }
                    msg("DEBUG MODE\r\nThis command was just executed:\r\n"+command+" "+Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
                    
                    // error is a field, so one failed item ends the loop and later items are not
                    // run.
                    if( error!=null ){
                        break;
                    }
                }
            }
            // Items pass through unchanged, including the added working-directory item.
            newItems = items;
        }catch(Exception e){
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
