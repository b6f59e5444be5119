/*
 * Holds process-wide state for program lists: the set of channel ids that have one, the two
 * selection states used on star buttons, and country name and code arrays filled by other classes.
 * loadProgramIds fills the set once, from the comma-separated ChannelProgramList preference. When
 * that yields nothing, it fills the set from ChannelDatabase. Later calls return the same set
 * object.
 */
package app.stream;

import android.content.Context;

import app.alarm.SelectState;
import app.alarm.ChannelDatabase;
import app.prefs.RadioSettings;

import java.util.HashSet;

public class ProgramListHelper {
    public static HashSet<String> programIds;
    public final static SelectState unselectedState=SelectState.UNSELECTED;
    public final static SelectState selectedState=SelectState.SELECTED;
    public static String[] countryNames;
    public static String[] countryCodes;

    public static HashSet<String> loadProgramIds(Context context){
        try {
            if(programIds==null){
                programIds=new HashSet<>();
                String programListStr= RadioSettings.getStore(context).getString("ChannelProgramList", null);
                if(programListStr!=null){
                    String[] channelIds=programListStr.split(",");
                    for(String id:channelIds){
                        programIds.add(id);
                    }
                }
                // The database is used only when the preference produced no ids.
                if(programIds.size()==0){
                    ChannelDatabase.loadChannels(context, programIds);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            // After a failure, callers get an empty set. Because it is no longer null, it is not
            // reloaded on later calls.
            programIds=new HashSet<>();
        }
        return programIds;
    }

    public static void clearProgramIds(Context context){
        try {
            if(programIds!=null){
                // Refills the existing set in place, so adapters holding the returned reference
                // see the new ids. If the set was never loaded, nothing happens.
                programIds.clear();
                ChannelDatabase.loadChannels(context, programIds);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
