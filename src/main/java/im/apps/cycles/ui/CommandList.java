/*
 * Holds an immutable list of named commands, each tagged "server" or "view" with a URL, and
 * serializes itself to JSON as an array. Each plus method pushes onto an ImmutableStack and
 * returns a new list, leaving the receiver unchanged. Lists built from one base can therefore grow
 * apart. Iteration and JSON output both come straight from the stack, so they share its order.
 */
package im.apps.cycles.ui;

import im.common.immutable.ImmutableStack;
import im.common.json.Json;
import im.common.json.JsonSerialize;
import im.common.json.JsonWriterGood;
import im.common.testing.TestBase;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.junit.Test;

public class CommandList implements Iterable<CommandList.Command>, JsonSerialize
  {
  
  public static class Command
    {
    public final String name;
    public final String type;
    public @Nullable final String url;
    
    private Command(String name, String type, @Nullable String url)
      {
      this.name = name;
      this.type = type;
      this.url = url;
      }
    }
    
  
  /**
   * Never changed in place. Adding a command always builds a new CommandList around the pushed
   * stack.
   */
  private final ImmutableStack<Command> _commands;
    
  
  public static CommandList empty()
    {
    return new CommandList(ImmutableStack.<Command>empty());
    }
  
  
  private CommandList(ImmutableStack<Command> commands)      
    {
    _commands = commands;
    }
  
  
  @Override
  public @Nullable Iterator<Command> iterator()
    {
    return _commands.iterator();
    }
  
  
  public CommandList plusServer(String name, String url)
    {
    // The type string "server" or "view" is what distinguishes the two plus methods in the
    // serialized output.
    return new CommandList(_commands.push(new Command(name, "server", url)));
    }
 
  
  public CommandList plusView(String name, String url)
    {
    return new CommandList(_commands.push(new Command(name, "view", url)));
    }


  public static class Tests extends TestBase
    {
    @Test
    public void testSimpleCommand()
      {
      CommandList list = CommandList.empty().plusServer("ping", "/ping/hellothere");
      String asString = Json.encode(list);
      assertContains("ping", asString);
      assertStartsWith("[{", asString);
      System.out.println(asString);
      }
    }


  @Override
  public void writeTo(JsonWriterGood write)
    {
    // Writes the stack itself, so the encoded form is a JSON array of command objects, which is
    // why the test expects it to start with "[{".
    write.value(_commands);
    }
  
  
  }
