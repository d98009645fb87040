import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the shared actors, quests, flags and skills. skillBanks has exactly one bank, so bankIndex
 * must stay 0 for every bank lookup to stay in range.
 */
public class ConstantsTable
{
    public final Vector actors;
    public Pointer player;
    
	public final Vector quests;
	public final Hashtable flags;
	
	public final Vector skills;
	
	public int bankIndex = 0;
	public final Vector[] skillBanks;
    
    public ConstantsTable()
    {
        actors = new Vector();
        player = null;
		quests = new Vector();
        
        flags = new Hashtable();
        
        skillBanks = new Vector[1];
        skills = new Vector();
        for (int i = 0; i < skillBanks.length; i++)
            skillBanks[i] = new Vector();
    }

	public ListEntry findItemDefinition(String key)
	{
		for (int i = 0; i < skills.size(); i++)
		{
			ListEntry item = (ListEntry)skills.elementAt(i);
			
			if (item.key.equals(key))
				return item;
		}
		
		return null;
	}
	
	public ListEntry findInventoryItem(String key)
	{
		for (int i = 0; i < skillBanks[bankIndex].size(); i++)
		{
			ListEntry item = (ListEntry)skillBanks[bankIndex].elementAt(i);
			
			if (item.key.equals(key))
				return item;
		}
		
		return null;
	}
	
	public Vector getItems()
	{
		return skills;
	}
	
    public void addPointer(Pointer p)
    {
        actors.addElement(p);
        
    }
    
    public Vector getPointers()
    {
        return actors;
    }
    
    public Pointer findPointer(String actorName)
    {
        // "CURRENT_PLAYER" always resolves to player, which may be null, and never searches
        // the actor list.
        if ("CURRENT_PLAYER".equals(actorName))
            return player;
        
        for (int i = 0; i < actors.size(); i++)
        {
            Pointer p = (Pointer)actors.elementAt(i);
            if (p.name.equals(actorName))
                return p;
        }
        
        return null;
    }

	public void removePointer(String actorName)
    {
		// player is cleared first. If no actor has this name, findPointer returns null and
		// removeElement(null) leaves the list unchanged.
		if (player != null && player.name.equals(actorName))
        	player = null;

		actors.removeElement(findPointer(actorName));
    }
	
    public void setInt(String key, int value)
	{
		// The tutorial key is never stored, so findInt on it keeps returning 0. It only raises
		// DialogQueue.skipPending.
		if (key.equals("CONST_TUTORIAL_KEY"))
			DialogQueue.skipPending = true;
		else
		{
			Integer iValue = new Integer(value);
			flags.put(key, iValue);
		}
	}
	
	public Integer findInt(String key)
	{
		Integer iValue = (Integer)flags.get(key);
		// An absent flag reads as 0, so a stored 0 and a missing key look the same.
		if (iValue != null)
			return iValue;
		else
			return new Integer(0);
	}
	
	public StopWatch findTimer(String name)
	{
		StopWatch found = null;
		
		for (int i = 0; i < quests.size(); i++)
		{
			StopWatch q = (StopWatch)quests.elementAt(i);
			
			if (q.label.equals(name))
				return q;
		}
		
		return found;
	}
	
	public void addTimer(StopWatch quest)
	{
		quests.addElement(quest);
	}
	
	/**
	 * Bubble sort by bottom edge (y + size.row), ascending. It swaps only on strictly greater, so
	 * actors with equal bottoms keep their relative order.
	 */
	public void updateActors()
	{
		for (int i = 1; i < actors.size(); i++)
		{
			for (int j = 0; j < actors.size() - 1; j++)
			{
				Pointer p1 = (Pointer)actors.elementAt(j);
				Pointer p2 = (Pointer)actors.elementAt(j + 1);
	
				if (p1.getY() + p1.size.row > p2.getY() + p2.size.row)
				{
					actors.setElementAt(p2, j);
					actors.setElementAt(p1, j + 1);
				}
			}
		}
	}
	
	private void addToBank(ListEntry skill)
	{
		skillBanks[bankIndex].addElement(skill);
	}
	
	public Vector getInventory()
	{
		return skillBanks[bankIndex];
	}	

	/**
	 * Returns each bank skill at most once, because of the break, if any of its items has value 5
	 * or 2. A null basicSkill excludes nothing.
	 */
	public Vector getCombinable(ListEntry basicSkill)
	{
		Vector activatable = new Vector();
		
		for (int i = 0; i < getInventory().size(); i++)
		{
			ListEntry skill = (ListEntry)getInventory().elementAt(i);

			for (int j = 0; j < skill.items.size(); j++)
			{
				ActionEntry e = (ActionEntry)skill.items.elementAt(j);
				if (e.type == 5 || e.type == 2)
				{
					if (basicSkill == null || skill != basicSkill)
						activatable.addElement(skill);
					
					break;
				}
			}
		}
		
		return activatable;
	}
	
	/**
	 * Highest selectedIndex in the current bank, or 0 when the bank is empty. For orders {3, 7} it
	 * returns 7, and addItemToInventory gives the next new skill 8.
	 */
	public int getMaxSkillOrder()
	{
		int maxOrder = Integer.MIN_VALUE;
		
		for (int i = 0; i < skillBanks[bankIndex].size(); i++)
		{
			ListEntry skill = (ListEntry)skillBanks[bankIndex].elementAt(i);
			
			if (maxOrder < skill.selectedIndex)
				maxOrder = skill.selectedIndex;
		}
		
		if (maxOrder == Integer.MIN_VALUE)
			maxOrder = 0;
		
		return maxOrder;
	}
	
	/**
	 * count never drops below 0. A skill reaching 0, or already at 0, is removed from the bank.
	 */
	public void removeItem(ListEntry skill)
	{
		if (skill.count > 0)
			--skill.count;
			
		if (skill.count == 0)
			skillBanks[bankIndex].removeElement(skill);
	}
	
	public void addItemToInventory(ListEntry skill)
	{
		ListEntry existing = findInventoryItem(skill.key);
		
		if (existing == null)
		{				
			skill.selectedIndex = getMaxSkillOrder() + 1;
			skill.count = 1;
			addToBank(skill);
		}
		else
		{
			++skill.count;
			
			// A negative lastIndex means no cap. With lastIndex 3, the count stays at 3.
			if (skill.lastIndex >= 0 && skill.count > skill.lastIndex)
				skill.count = skill.lastIndex;
		} 
	}
	
	public void writeValues(DataOutputStream dos) throws IOException
	{
		// Counts are single bytes that readValues reads back signed, so at most 127 flags or bank skills
		// round-trip.
		dos.writeByte(flags.size());
		
		Enumeration e = flags.keys();
		while (e.hasMoreElements())
		{
			Object key = e.nextElement();
			
			dos.writeUTF((String)key);
			dos.writeInt(((Integer)flags.get(key)).intValue());
		}
		
		dos.writeByte(skillBanks[bankIndex].size());
		
		for (int i = 0; i < skillBanks[bankIndex].size(); i++)
		{
			ListEntry skill = (ListEntry)skillBanks[bankIndex].elementAt(i);
 			dos.writeByte(skill.count);
	    	dos.writeUTF(skill.key);
		}
	}
	
	/**
	 * Flags go back through setInt, so the tutorial key takes effect again rather than being
	 * stored. Each skill is replayed count times through addItemToInventory. Unknown keys are still
	 * read, which keeps the stream aligned.
	 */
	public void readValues(DataInputStream dis) throws IOException
	{
		byte flagCount = dis.readByte();
		for (int i = 0; i < flagCount; i++)
		{
			String key = dis.readUTF();
			int value = dis.readInt();
			
			setInt(key, value);
		}

		byte skillCount = dis.readByte();
		for (int i = 0; i < skillCount; i++)
		{
			byte count = dis.readByte();
		    String skillKey = dis.readUTF();
		    
		    for (int j = 0; j < count; j++)
		    {
		    	ListEntry skill = findItemDefinition(skillKey);
		    	if (skill != null)
		    		addItemToInventory(skill);
		    }
		}
	}
		
	/**
	 * Only name and position are written. readActors moves actors that already exist by name and
	 * reads past unknown ones.
	 */
	public void writeActors(DataOutputStream dos) throws IOException
	{
		dos.writeByte(actors.size());
		
		for (int i = 0; i < actors.size(); i++)
		{
			Pointer actor = (Pointer)actors.elementAt(i);
			
			dos.writeUTF(actor.name);
			dos.writeInt(actor.getX());
			dos.writeInt(actor.getY());
		}
	}
	
	public void readActors(DataInputStream dis, GameMap map) throws IOException
	{
		byte actorCount = dis.readByte();
		
		for (int i = 0; i < actorCount; i++)
		{
			String key = dis.readUTF();
			int x = dis.readInt();
			int y = dis.readInt();

			Pointer actor = findPointer(key); 
			if (actor != null)
				actor.moveTo(x, y, map);
		}
	}
}
