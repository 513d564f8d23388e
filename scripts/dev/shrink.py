#!/usr/bin/env python3
"""Developer tool: finds the largest set of files of src/main/java and stubs/ that compiles.
Compiles all of them (scripts/dev/compile.sh), drops each file with an error, and repeats until
the rest compiles; prints the files left out, one a line. Files named in the file given with
--out (one path a line) are left out from the start. Run from the project root after
`mvn -q generate-sources`; the result is what not-built.txt should list."""
import os, re, shutil, subprocess, sys
out_dir, forced = '/tmp/shrink-build', set()
if '--out' in sys.argv:
    forced = {l.split()[0] for l in open(sys.argv[sys.argv.index('--out') + 1]) if l.strip()}
files = sorted(os.path.join(d, f) for top in ('src/main/java', 'stubs') for d, _, fs in os.walk(top)
               for f in fs if f.endswith(('.kt', '.java')))
keep = [f for f in files if f not in forced]
src = out_dir + '-src'
while True:
    shutil.rmtree(src, ignore_errors=True); shutil.rmtree(out_dir, ignore_errors=True)
    for log in (out_dir + '.klog', out_dir + '.jlog'):
        if os.path.exists(log): os.remove(log)
    where = {}
    for f in keep:
        rel = f.split('/', 3)[3] if f.startswith('src/main/java/') else f.split('/', 1)[1]
        where[rel] = f
        os.makedirs(os.path.join(src, os.path.dirname(rel)), exist_ok=True)
        shutil.copy(f, os.path.join(src, rel))
    rc = subprocess.run(['scripts/dev/compile.sh', out_dir, src, 'target/generated-sources/aapt']).returncode
    log = ''.join(open(p).read() for p in (out_dir + '.klog', out_dir + '.jlog') if os.path.exists(p))
    bad = {where[m.group(1)] for m in re.finditer(re.escape(src) + r'/([^:\s]+\.(?:kt|java)):\d+', log)
           if m.group(1) in where}
    print(f'{len(keep)} files, {len(bad)} with errors', file=sys.stderr)
    if rc == 0 or not bad:
        break
    keep = [f for f in keep if f not in bad]
print('\n'.join(f for f in files if f not in set(keep)))
