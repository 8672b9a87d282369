/*
 * Deactivates one build life and persists the change, after printing the same report as
 * DeleteBuildLifeCommand: each status name, each stamp value, the count of other build lives using
 * it, its age, and any reasons. deactivate() runs first, and its failures become CommandExceptions
 * without touching the unit of work. Only afterwards is the unit of work from
 * UnitOfWork.getCurrent() committed, and a failed commit cancels it before rethrowing.
 */
package com.torrotix.anthill3.command.buildlife;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatus;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

public class InactivateBuildLifeCommand extends Command {

    private static final long serialVersionUID = 1538780176643992101L;
    
    private BuildLife buildLife = null;
    private String[] reasons = null;

    public InactivateBuildLifeCommand(Set<String> secureValues, BuildLife buildLife) {
        super(secureValues);

        this.buildLife = buildLife;
    }

    /**
     * Package-private; the reasons are listed only when the array is non-null and non-empty.
     */
    InactivateBuildLifeCommand(Set<String> secureValues, 
            BuildLife buildLife, String[] reasons) 
    {
        super(secureValues);

        this.buildLife = buildLife;
        this.reasons = reasons;
    }
    
    /**
     * @return Returns the buildLife.
     */
    public BuildLife getBuildLife() {
        return buildLife;
    }

	public String getSuggestedCommandName() {
		// A null build life yields "Inactivate BuildLife: null" rather than an exception.
		return "Inactivate BuildLife: " + (buildLife ==null ?null:buildLife.getId());
	}

	@Override
	public Object execute() throws CommandException {
        // Requires a non-null build life whose start date is non-null (see getAge).
        BuildLifeStatus[] blsArray = buildLife.getStatusArray();
        println("has " + blsArray.length + " statuses:");
        for (int i = 0; i < blsArray.length; i++) {
            println("\t" + blsArray[i].getStatus().getName());
        }
        
        BuildLifeStamp[] blsmpArray = buildLife.getStampArray();
        println("has " + blsmpArray.length + " stamps:");
        for (int i = 0; i < blsmpArray.length; i++) {
            println("\t" + blsmpArray[i].getStampValue());
        }
        
        println("in use by " + buildLife.getParentBuildLifeArray().length + " other buildlifes");
        long ageMillis = getAge(buildLife);
        // Whole hours, truncated: 170,000,000 ms is 47 hours, printed as "1 days 23 hours".
        long ageTotalHours = (ageMillis / 1000 / 60 / 60);
        println("age of buildlife is " + (ageTotalHours / 24) + " days "+ (ageTotalHours % 24) + " hours");

        if ((reasons != null) && (reasons.length > 0)) {
            println("Deleted due to:");
            for (int i = 0; i < reasons.length; i++) {
                println("\t" + reasons[i]);
            }
        }
        
        // An UnableToDeleteException is wrapped as the cause alone, and any other
        // PersistenceException is wrapped with a fixed message; on either path nothing is
        // committed or cancelled.
        try {
            buildLife.deactivate();
        }
        catch (UnableToDeleteException e) {
            throw new CommandException(e);
        }
        catch (PersistenceException e) {
            throw new CommandException("error while modifying buildlife", e);
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // persist the changes to the database
        try {
            uow.commit();
        }
        catch (PersistenceException e) {
            try {
                // Errors from cancel are swallowed so the commit failure is what the caller sees.
                uow.cancel();
            }
            catch (PersistenceException ignored) {}
            
            throw new CommandException(e);
        }
        
        return null;
	}


    /**
     * Milliseconds from the start date to now; negative if the start date lies in the future.
     */
    public long getAge(BuildLife life) {
        long nowMillis = System.currentTimeMillis();
        long startMillis = life.getStartDate().getTime();
        
        return (nowMillis - startMillis);
    }
}
