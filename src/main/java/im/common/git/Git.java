/*
 * Wraps a JGit repository handle together with its root directory and offers clone, init, open,
 * pull, clean-and-reset, checkout, config and commit-and-push operations. Instances are built only
 * by open, which clone and init call after closing the JGit handle their own command returned.
 * Checked JGit and IO exceptions are rethrown as whatever ProgramError.insteadOf builds, while a
 * failed pull and a checkout conflict during reset come back as Result or ValueResult failures.
 * Config keys are dot-separated with two or three parts, mapping to section, optional subsection
 * and name. Testing builds a work repository pushed to a local remote, and Tests exercise config
 * dumping.
 */
package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.collections.IterableEx;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.Ignore;
import org.junit.Test;

public class Git
{
    /**
     * Every instance method runs its command through this handle, obtained from JGit's Git.open on
     * _root.
     */
    private final org.eclipse.jgit.api.Git _jgit;
    /**
     * Directory given to open; setRemoteAs uses another instance's value as its remote URL.
     */
    private final Filename _root;

    /**
     * Pairs a ref name with an object id string, or with the placeholder "unknown" when makeResult
     * finds no ref.
     */
    public static class BranchRef
    {
        public final String branch;
        public final String ref;

        /**
         * branch gets the Ref's full name, such as refs/heads/master, not the short branch name,
         * and ref gets the hex object id.
         */
        public BranchRef(Ref ref)
        {
            branch = Ensure.notNull(ref.getName());
            this.ref = Ensure.notNull(ref.getObjectId().name());
        }

        /**
         * Used by makeResult for placeholders when no matching advertised ref exists.
         */
        public BranchRef(String branch, String ref)
        {
            this.branch = branch;
            this.ref = ref;
        }

        @Override
        public String toString()
        {
            return StringEx.defaultToString(this);
        }
    }

    /**
     * The JGit handle returned by clone is closed at once and the directory reopened through open,
     * so the returned instance comes from the same path as any other.
     */
    public static Git clone(String url, Filename directory)
    {
        try
        {
            org.eclipse.jgit.api.Git.cloneRepository().setURI(url).setDirectory(directory.asFile()).call().close();
        }
        catch (GitAPIException e)
        {
            throw ProgramError.insteadOf(e);
        }
        return open(directory);
    }

    /**
     * ensureDirectory is called on the directory before init, and its return value supplies the
     * File that init is given.
     */
    public static Git init(Filename directory)
    {
        try
        {
            org.eclipse.jgit.api.Git.init().setDirectory(directory.ensureDirectory().asFile()).call().close();
        }
        catch (GitAPIException e)
        {
            throw ProgramError.insteadOf(e);
        }
        return open(directory);
    }

    /**
     * Converts a pull outcome into a ValueResult: failure text joins the fetch messages with the
     * merge status after "Merge: ". On success, with no branch the first non-symbolic advertised
     * ref is reported, so a symbolic HEAD is skipped; with a branch, refs/heads/<branch> is looked
     * up.
     */
    private static ValueResult<BranchRef> makeResult(PullResult result, @Nullable String branch)
    {
        if (!result.isSuccessful())
        {
            StringBuilder message = new StringBuilder("Fetch: ");
            message.append(result.getFetchResult().getMessages());
            message.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());
            return Result.failure(Ensure.notNull(message.toString()));
        }

        if (branch == null)
        {
            for (Ref other : result.getFetchResult().getAdvertisedRefs())
            {
                if (!other.isSymbolic())
                    return Result.success(new BranchRef(other));
            }

            // Reached when every advertised ref is symbolic or none were advertised.
            return Result.success(new BranchRef("unknown", "unknown"));
        }
        else
        {
            Ref ref = result.getFetchResult().getAdvertisedRef("refs/heads/" + branch);
            if (ref != null)
                return Result.success(new BranchRef(ref));
            else
                return Result.success(new BranchRef(branch, "unknown"));
        }
    }

    /**
     * ensureDirectory is called first; an IOException from JGit's open, such as when no repository
     * is found there, is rethrown.
     */
    public static Git open(Filename directory)
    {
        directory.ensureDirectory();
        try
        {
            return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.open(directory.asFile())));
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    private Git(Filename root, org.eclipse.jgit.api.Git jgit)
    {
        _root = root;
        _jgit = jgit;
    }
    
    /**
     * expectedValue.equals drives the comparison, so expectedValue must be non-null; the thrown
     * message shows key, expected and actual values.
     */
    public void assertConfig(String key, String expectedValue)
    {
        String actualValue = getConfig(key);
        if (!expectedValue.equals(actualValue))
            throw ProgramError.withMessage("Git configuration not correct. Expected " + key + "=" + expectedValue + " but got " + actualValue);
    }

    /**
     * Removes untracked files and directories first, then hard-resets tracked files to HEAD. A
     * conflict during the reset becomes a failure listing the conflicting paths; any other JGit
     * error is thrown. If the reset fails, the clean has already happened.
     */
    public Result cleanAndReset()
    {
        try
        {
            _jgit.clean().setCleanDirectories(true).call();
            _jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            return Result.success();
        }
        catch (CheckoutConflictException e)
        {
            return Result.failure("Unresolved conflicts in branch: " + IterableEx.toString(e.getConflictingPaths()));
        }
        catch (GitAPIException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    /**
     * Strips the refs/heads/ prefix, so refs/heads/master gives master. With a detached HEAD,
     * getFullBranch returns an object id, which fails the prefix check.
     */
    public String currentBranch()
    {
        try
        {
            String fullBranch = _jgit.getRepository().getFullBranch();
            if (fullBranch == null)
                throw ProgramError.withMessage("HEAD reference not set");
            if (!fullBranch.startsWith(Constants.R_HEADS))
                throw ProgramError.withMessage("HEAD reference not in form refs/heads/?");

            return Ensure.notNull(fullBranch.substring(Constants.R_HEADS.length()));
        }
        catch (Exception ex)
        {
            throw ProgramError.insteadOf(ex);
        }
    }

    public void dumpConfig(PrintStream out)
    {
        StoredConfig config = _jgit.getRepository().getConfig();
        for (String section : config.getSections())
        {
            for (String name : config.getNames(section))
                out.println(section + ", " + name + " = " + config.getString(section, null, name));
            for (String subsection : config.getSubsections(section))
            {
                for (String name : config.getNames(section, subsection))
                {
                    String value = config.getString(section, subsection, name);
                    out.println(section + ", " + subsection + ", " + name + " = " + value);
                }
            }
        }
    }

    /**
     * "user.name" reads section user and name name; "remote.origin.url" reads section remote,
     * subsection origin, name url. Keys splitting into any other number of parts are rejected.
     */
    public String getConfig(String key)
    {
        StoredConfig config = _jgit.getRepository().getConfig();
        String[] keyParts = StringEx.split(key, ".");
        if (keyParts.length == 2)
            return Ensure.notNull(config.getString(keyParts[0], null, keyParts[1]));
        else if (keyParts.length == 3)
            return Ensure.notNull(key, config.getString(keyParts[0], keyParts[1], keyParts[2]));
        else
            throw ProgramError.withMessage("Don't know how to handle keys with " + keyParts.length + " parts");
    }

    public ValueResult<BranchRef> pull()
    {
        return pullInternal(null);
    }
    
    public ValueResult<BranchRef> pull(String assertBranchName)
    {
        return pullInternal(assertBranchName);
    }

    /**
     * When a branch is given, pulling is refused unless HEAD is on it, and the same name picks
     * which advertised ref makeResult reports; null skips the check.
     */
    public ValueResult<BranchRef> pullInternal(@Nullable String assertBranchName)
    {
        try
        {
            if (assertBranchName != null)
            {
                String currentBranch = currentBranch();
                if (!assertBranchName.equals(currentBranch))
                    throw ProgramError.withMessage("Expected to be on branch " + assertBranchName + " but we are on " + Safe.string(currentBranch));
            }
    
            PullResult result = Ensure.notNull(_jgit.pull().call());
            return makeResult(result, assertBranchName);
        }
        catch (GitAPIException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
    
    /**
     * Runs ls-remote and keeps only branches: refs/heads/main with id abc becomes main -> abc,
     * while tags and HEAD are skipped. The map is sized for all refs, even though only branches go
     * into it.
     */
    public Map<String, String> remoteReferences()
    {
        try
        {
            Collection<Ref> refs = _jgit.lsRemote().call();
            Map<String, String> map = new HashMap<String, String>(refs.size());
            for (Ref ref : refs)
            {
                String refName = ref.getName();
                if (!refName.startsWith(Constants.R_HEADS))
                    continue;
                
                map.put(refName.substring(Constants.R_HEADS.length()), ref.getObjectId().name());
            }
            
            return map;
        }
        catch (GitAPIException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }
    
    /**
     * Reset must succeed first, or its error message is thrown. The forced checkout then switches
     * to an existing local branch; setCreateBranch(false) means a branch missing locally makes the
     * checkout throw.
     */
    public void resetAndCheckout(String branchName)
    {
        Result reset = cleanAndReset();
        if (reset.failed())
            throw ProgramError.withMessage(reset.errorMessage());

        try
        {
            _jgit.checkout().setName(branchName).setCreateBranch(false).setForce(true).call();
        }
        catch (GitAPIException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
    
    /**
     * branchName is passed on to pull so the pull also confirms the checkout landed on that
     * branch.
     */
    public ValueResult<BranchRef> resetAndPull(String branchName)
    {
        resetAndCheckout(branchName);
        return pull(branchName);
    }

    public Filename root()
    {
        return _root;
    }

    /**
     * Key parsing matches getConfig. save writes the configuration on every call, so each setting
     * is stored even if a later call throws.
     */
    public void setConfig(String key, String value)
    {
        StoredConfig config = _jgit.getRepository().getConfig();
        String[] keyParts = StringEx.split(key, ".");
        if (keyParts.length == 2)
            config.setString(keyParts[0], null, keyParts[1], value);
        else if (keyParts.length == 3)
            config.setString(keyParts[0], keyParts[1], keyParts[2], value);
        else
            throw ProgramError.withMessage("Don't know how to handle " + key + " - we expect a 2 or 3 part key (dot delimited");

        try
        {
            config.save();
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }
    
    /**
     * Points this repository's master branch at a remote named origin with the standard fetch
     * refspec. Both url and pushurl take gitTo's root as a URL, so fetch and push go to the same
     * directory.
     */
    public void setRemoteAs(Git gitTo)
    {
        try
        {
            new RepositoryBuilder().findGitDir(_root.asFile());
            
            setConfig("branch.master.remote", "origin");
            setConfig("branch.master.merge", "refs/heads/master");
            setConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
            setConfig("remote.origin.url", gitTo._root.asUrlString());
            setConfig("remote.origin.pushurl", gitTo._root.asUrlString());
        }
        catch (Exception theException)
        { 
            throw ProgramError.insteadOf(theException);
        }
    }

    /**
     * Collapses the JGit status to one of exactly two strings, "clean" or "not clean".
     */
    public String status()
    {
        try
        {
            Status status = _jgit.status().call();
            return status.isClean() ? "clean" : "not clean";
        }
        catch (Exception e)
        {
            throw ProgramError.insteadOf(e);
        }        
    }

    /**
     * Stages everything under the root with the pattern ".", commits with message, then pushes to
     * pushTo, which may be a remote name or a URL; Testing passes a URL.
     */
    public void submitEverything(String message, String pushTo)
    {
        try
        {
            _jgit.add().addFilepattern(".").call();
            _jgit.commit().setMessage(message).call();
            _jgit.push().setRemote(pushTo).call();
        }
        catch (Exception theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    /**
     * Helpers for tests that need repositories on disk.
     */
    public static class Testing
    {
        /**
         * Commits files given as name, content, name, content... in directory/work and pushes them to its origin,
         * directory/remote. Returns the work repository.
         */
        public static Git pushed(TemporaryDirectory directory, String... namesAndContents)
        {
            Git remote = Git.init(directory.slash("remote"));
            Git work = Git.init(directory.slash("work"));
            // The loop stops before an unpaired last entry, so three arguments write only the
            // first name and content.
            for (int i = 0; i + 1 < namesAndContents.length; i += 2)
                directory.write("work/" + namesAndContents[i], namesAndContents[i + 1]);
            // The remote settings are stored before submitEverything commits and pushes.
            work.setRemoteAs(remote);
            work.submitEverything("test files", remote.root().asUrlString());
            return work;
        }
    }

    /**
     * Runs against repositories created under the temporary directory supplied by TestBase.
     */
    public static class Tests extends TestBase
    {
        @Test
        public void testDumpConfigShowsEntriesWithoutSubsection()
        {
            Git git = Git.init(tempDir().slash("repo"));
            git.setConfig("user.name", "Sample User");
            git.setConfig("remote.origin.url", "file:///elsewhere");
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            git.dumpConfig(new PrintStream(dump, true));
            assertContains("user, name = Sample User", dump.toString());
            assertContains("remote, origin, url = file:///elsewhere", dump.toString());
        }

        @Ignore("Just for local testing")
        @Test
        public void real()
        {
            Git git = Git.open(Filename.from("D:\\dev\\cyclestest"));

            Map<String, String> map = git.remoteReferences();
            for (Entry<String, String> entry : map.entrySet())
                System.out.println(entry.getKey() + " -> " + entry.getValue());
            
            git.assertConfig("user.name", "Sample User");
            git.assertConfig("branch.master.remote", "origin");
            git.assertConfig("branch.master.merge", "refs/heads/master");
            git.assertConfig("remote.origin.url", "https://git.example/example-org/sample-repo.git");
            git.assertConfig("remote.origin.pushurl", "git@git.example:example-org/sample-repo.git");
            git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
        }
    }
}
