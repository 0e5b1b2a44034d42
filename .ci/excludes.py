#!/usr/bin/env python3
"""Finds the largest set of the main sources that compiles, and writes the rest
into the compiler's <excludes> in pom.xml (between the EXCLUDES markers).

Usage: python3 .ci/excludes.py [--keep-current]   (run from the project root)
A class that stands in two source folders under the same path is excluded in both
until one copy is moved to src/unbuilt/. Each round compiles with javac
and leaves out every file that javac names in an error, until none is left.
--check only prints the files that fail, with their first error, and changes nothing.
"""
import collections, os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java"] + [r for r in ["stubs/src/main/java"] if os.path.isdir(r)]


def classpath():
    out = "target/classpath.txt"
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + out], check=True)
    return open(out).read().strip()


def sources():
    byrel = collections.defaultdict(list)
    for r in ROOTS:
        for dp, _, fs in os.walk(r):
            for f in fs:
                if f.endswith(".java"):
                    p = os.path.join(dp, f)
                    byrel[os.path.relpath(p, r)].append(p)
    return byrel


def compile_round(files, cp, outdir):
    with tempfile.NamedTemporaryFile("w", suffix=".args", delete=False) as a:
        a.write("\n".join('"%s"' % f for f in files))
    r = subprocess.run(["javac", "-nowarn", "-Xlint:none", "-Xmaxerrs", "1000000", "-encoding", "UTF-8",
                        "-source", "8", "-target", "8", "-proc:none", "-implicit:none", "-d", outdir, "-cp", cp, "@" + a.name],
                       capture_output=True, text=True)
    os.unlink(a.name)
    bad = collections.OrderedDict()
    for line in (r.stdout + r.stderr).splitlines():
        m = re.match(r"^(.*\.java):(\d+): error: (.*)$", line)
        if m:
            bad.setdefault(os.path.normpath(m.group(1)), line)
    if r.returncode != 0 and not bad:
        sys.exit((r.stdout + r.stderr)[-3000:])
    return bad


def main():
    cp = classpath()
    byrel = sources()
    excluded = {rel for rel, ps in byrel.items() if len(ps) > 1}
    first_errors = {}
    outdir = tempfile.mkdtemp()
    while True:
        files = [ps[0] for rel, ps in byrel.items() if rel not in excluded]
        bad = compile_round(files, cp, outdir)
        print("round: %d files, %d fail" % (len(files), len(bad)), file=sys.stderr)
        if not bad:
            break
        for p, line in bad.items():
            rel = next(os.path.relpath(p, r) for r in ROOTS if p.startswith(os.path.normpath(r) + os.sep))
            excluded.add(rel)
            first_errors.setdefault(rel, line)
    if "--check" in sys.argv:
        for rel in sorted(first_errors):
            print(first_errors[rel])
        return
    pom = open("pom.xml").read()
    lines = "".join("            <exclude>%s</exclude>\n" % rel for rel in sorted(excluded))
    pom = re.sub(r"(<!--EXCLUDES-->\n).*?\s*(</excludes>)", lambda m: m.group(1) + lines + "          " + m.group(2), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
    print("%d of %d files excluded" % (len(excluded), len(byrel)), file=sys.stderr)


main()
